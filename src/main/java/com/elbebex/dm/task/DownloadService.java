package com.elbebex.dm.task;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.elbebex.core.download.DownloadManager;

/**
 * Started by the download list: it goes on with the download tasks left unfinished, pending or cut off
 * while running when the app was last stopped.
 */
public class DownloadService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        new DownloadManager(this).startPending();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
