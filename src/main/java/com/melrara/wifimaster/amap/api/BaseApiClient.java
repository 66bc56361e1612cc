package com.melrara.wifimaster.amap.api;

import com.bluefay.core.Callback;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Runs a client's requests off the main thread. cancelAll stops the pending ones and silences the
 * callbacks of every request made before it.
 */
public class BaseApiClient {

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private final List<Future<?>> tasks = new ArrayList<>();
    private int generation;

    /**
     * The callback runs only if cancelAll has not been called since. Callbacks are delivered on
     * the main thread, where cancelAll is called too.
     */
    protected Callback wrapCallback(final Callback callback) {
        final int requestGeneration = generation;
        return new Callback() {
            @Override
            public void run(int retcode, String retmsg, Object data) {
                if (requestGeneration == generation && callback != null) {
                    callback.run(retcode, retmsg, data);
                }
            }
        };
    }

    protected void execute(Runnable task) {
        synchronized (tasks) {
            for (Iterator<Future<?>> it = tasks.iterator(); it.hasNext(); ) {
                if (it.next().isDone()) {
                    it.remove();
                }
            }
            tasks.add(EXECUTOR.submit(task));
        }
    }

    public void cancelAll() {
        generation++;
        synchronized (tasks) {
            for (Future<?> task : tasks) {
                task.cancel(true);
            }
            tasks.clear();
        }
    }
}
