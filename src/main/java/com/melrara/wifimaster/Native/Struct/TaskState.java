package com.melrara.wifimaster.Native.Struct;

public class TaskState {
    public int state = -1;
    public String message;
    public int code;
    public Object payload;

    /**
     * Checked means state 0. Unchecking returns state to -1, its initial value.
     */
    public void setChecked(boolean checked) {
        state = checked? 0 : -1;
    }

    public boolean isChecked() {
        return state == 0;
    }
}
