/*
 * Wraps a server reply carried as protocol buffer bytes, judged by an integer code where 0 means
 * success. A code of -1 means failure, and the bytes are then parsed as a Response message to fill
 * the inherited retcode and retmsg. Any other code keeps the bytes without parsing them.
 */
package com.elbebex.core.protobuf;

import com.bluefay.log.Logger;
import com.google.protobuf.InvalidProtocolBufferException;
import com.elbebex.core.model.WkResponse;
import com.server.proto.core.common.response.ResponseProto;

public class PBResponse extends WkResponse {

    /**
     * -1 marks failure; only 0 counts as success in isSuccess.
     */
    private int mCode = -1;
    private byte[] mData;

    public PBResponse(int code, String retcode, String retmsg) {
        super(retcode, retmsg);
        this.mCode = code;
    }

    public PBResponse(int code, byte[] data) {
        mCode = code;
        mData = data;
        if (mCode == -1) {
            // On failure the payload carries the server's error code and message
            try {
                ResponseProto.Response result = ResponseProto.Response.parseFrom(data);
                if (result != null) {
                    setRetcode(result.getRetcode());
                    setRetmsg(result.getRetmsg());
                }
            } catch (InvalidProtocolBufferException e) {
                Logger.error(e);
                // Retcode "-2" records that the error payload itself could not be parsed.
                setRetcode("-2");
                setRetmsg("InvalidProtocolBufferException");
            }
        }
    }

    /**
     * Check if the response is succeed.
     */
    @Override
    public boolean isSuccess() {
        return mCode == 0;
    }

    /**
     * Get the server's response data.
     */
    public byte[] getServerData() {
        return mData;
    }
}
