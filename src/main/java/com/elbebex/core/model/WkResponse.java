package com.elbebex.core.model;

/**
 * A back end answer: its code ("0" is success) and message.
 */
public class WkResponse {

    private String mRetcode;
    private String mRetmsg;

    public WkResponse() {
    }

    public WkResponse(String retcode, String retmsg) {
        mRetcode = retcode;
        mRetmsg = retmsg;
    }

    public boolean isSuccess() {
        return "0".equals(mRetcode);
    }

    public void setRetcode(String retcode) {
        mRetcode = retcode;
    }

    public String getRetmsg() {
        return mRetmsg;
    }

    public void setRetmsg(String retmsg) {
        mRetmsg = retmsg;
    }
}
