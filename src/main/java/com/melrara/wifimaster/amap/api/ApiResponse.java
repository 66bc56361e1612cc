package com.melrara.wifimaster.amap.api;

/**
 * One answer of the map web service: its status (infocode 10000 is success), the number of
 * results, its message and the parsed data.
 */
public class ApiResponse<T> {

    public int infocode;
    public int count;
    public String info;
    public T data;
    private boolean success;

    public ApiResponse(String info) {
        this.info = info;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
