package com.melrara.wifimaster.Ad.utils;

import android.os.Handler;
import android.os.Looper;

public class TaskExecutor {

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void scheduleTaskOnUiThread(long delayMs, Runnable task) {
        mainHandler.postDelayed(task, delayMs);
    }
}
