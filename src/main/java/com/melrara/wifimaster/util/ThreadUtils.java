/*
 * Provides a shared thread pool and a single timer thread, each built inside a holder class so it
 * is created on first use. runInBackground moves work off the main thread but runs it inline when
 * called from any other thread.
 */
package com.melrara.wifimaster.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadUtils {

    private static ExecutorService getExecutor() {
        return ExecutorHolder.pool;
    }

    private static class ExecutorHolder {
        /**
         * A SynchronousQueue holds no tasks, so each submission needs a free or new thread; once
         * 64 threads are busy, the default policy rejects the task with an exception. Idle threads
         * above the core count exit after 2 seconds.
         */
        private static ExecutorService pool = new ThreadPoolExecutor(Runtime.getRuntime().availableProcessors(), 64, 2L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());
    }

    public static final void execute(Runnable command) {
        getExecutor().execute(command);
    }

    public static void runInBackground(Runnable runnable) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            ThreadUtils.execute(runnable);
        } else {
            runnable.run();
        }
    }


    private static Handler getTimerHandler() {
        return TimerHolder.timerHandler;
    }

    private static class TimerHolder {
        private static HandlerThread timerThread = new HandlerThread("globle_timer");

        static {
            // The thread has to be started before its looper is read below, and the declaration
            // order makes this block run first.
            timerThread.start();
        }

        private static Handler timerHandler = new Handler(timerThread.getLooper());
    }

    public static void postDelayed(Runnable runnable, long delay) {
        getTimerHandler().postDelayed(runnable, delay);
    }
}
