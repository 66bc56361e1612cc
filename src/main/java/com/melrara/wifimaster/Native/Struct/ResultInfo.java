/*
 * Mutable holder that pairs a success flag with a message, set directly or through the
 * constructor.
 */
package com.melrara.wifimaster.Native.Struct;

public class ResultInfo {
    public boolean success;
    public String message;

    public ResultInfo() { }

    public ResultInfo(boolean success, String message) {
        this.success = success;
        this.message = message;
    }
}
