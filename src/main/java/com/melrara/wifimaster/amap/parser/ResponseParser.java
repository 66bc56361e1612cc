/*
 * Base for reply parsers: parse reads the common status fields, and only when infocode equals
 * 10000 does it call the subclass's parseJson to fill data.
 */
package com.melrara.wifimaster.amap.parser;

import android.text.TextUtils;

import com.melrara.wifimaster.amap.api.ApiResponse;

import org.json.JSONObject;

public abstract class ResponseParser<T> {

    public abstract T parseJson(JSONObject json);

    public final ApiResponse<T> parse(String content) {
        // Empty content and JSON that fails to parse both return null, which callers treat
        // separately from a non-success reply.
        if (TextUtils.isEmpty(content)) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(content);
            // 返回状态对象
            ApiResponse<T> res = new ApiResponse<>("");
            res.infocode = json.optInt("infocode");
            res.count = json.optInt("count", 0);
            res.info = json.optString("info");
            // 返回码=10000代表响应成功
            res.setSuccess(10000 == res.infocode);
            if (res.isSuccess()) {
                res.data = parseJson(json);
            }
            return res;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
}
