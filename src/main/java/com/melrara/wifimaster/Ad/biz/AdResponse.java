/*
 * Result of an upload: status code, returned data and error message.
 */
package com.melrara.wifimaster.Ad.biz;

public class AdResponse {
    public int code;
    public String data;
    public String message;
}
