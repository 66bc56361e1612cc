/*
 * Runs queued Runnables one after another, with each expected to report through a Callback from
 * createCallback. A single final result goes to the callback given with setCallback. The usual
 * order is to enqueue the steps, call setCallback, then call runNext to start the first. The
 * params map is shared by the steps. cancel empties the queue and mutes reports of codes 0 and 2
 * until runNext is called again.
 */
package com.melrara.wifimaster.Native.Activity.View.SharePage;

import com.bluefay.core.Callback;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

public class TaskQueue {
    /**
     * Concurrent collections let tasks and their callbacks use the queue and params from different
     * threads.
     */
    private Queue<Runnable> tasks = new LinkedBlockingQueue<Runnable>();
    private Callback callback;
    private Map<String, String> params =
            new ConcurrentHashMap<String, String>();

    private boolean cancelled = false;

    public void putParam(String name, String value){
        params.put(name, value);
    }

    public Map<String, String> getParams() {
        return params;
    }

    public TaskQueue enqueue(Runnable task){
        tasks.offer(task);
        return this;
    }

    public void cancel(){
        tasks.clear();
        cancelled = true;
    }

    // Code 1 advances to the next queued task; codes 0 and 2 end the queue unless it was cancelled
    public Callback createCallback(){
        return new Callback() {
            @Override
            public void run(int resultCode, String errMsg, Object result) {
                // Result codes other than 0, 1 and 2 do nothing.
                if(resultCode==1){
                    onResult(resultCode, errMsg, result);
                }else if(resultCode==0){
                    if(!cancelled){
                        notifyCallback(resultCode, errMsg, result);
                    }
                }else if(resultCode==2){
                    if(!cancelled){
                        notifyCallback(resultCode, errMsg, result);
                    }
                }
            }
        };
    }

    public TaskQueue setCallback(Callback callback){
        this.callback = callback;
        return this;
    }

    public void runNext(){
        // Starting again clears a cancel left from an earlier run.
        cancelled = false;
        tasks.poll().run();
    }

    private void onResult(int resultCode, String errMsg, Object result){
        Runnable next = tasks.poll();
        // When no task is left, the last task's own code, message and result are reported.
        if(next == null){
            notifyCallback(resultCode, errMsg, result);
        }else{
            next.run();
        }
    }

    private void notifyCallback(int resultCode, String errMsg, Object result){
        // Dropping the remaining tasks first means no further step runs after a result is
        // reported.
        tasks.clear();
        callback.run(resultCode, errMsg, result);
    }

}
