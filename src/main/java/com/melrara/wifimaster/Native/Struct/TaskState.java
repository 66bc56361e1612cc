package com.melrara.wifimaster.Native.Struct;

public class TaskState {
    public int state = -1;
    public String message;
    public int code;
    public Object payload;

    /**
     * Success means state 0. Clearing it returns state to -1, its initial value.
     */
    public void setSuccess(boolean success) {
        state = success? 0 : -1;
    }

    public boolean isSuccess() {
        return state == 0;
    }
}
