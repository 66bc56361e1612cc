package com.melrara.wifimaster.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import com.elbebex.core.download.DownloadManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Downloads a file a web page offers: the task goes into the download store, which the download list
 * shows, and its file into the app's download folder; the task's callback hears when it has ended.
 */
public class DownloadHelper {

    private static DownloadHelper instance;
    private final Context context;
    private final DownloadManager manager;
    private final Map<Long, DownloadCallback> callbacks = new HashMap<>();

    public static class DownloadCallback {

        /** the download ended: dirPath and fileName are null when it failed */
        public void onDownloadFinished(String urlPath, String dirPath, String fileName) {
        }
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DownloadCallback callback = callbacks.remove(intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1));
            String localUri = intent.getStringExtra("local_uri");
            File file = localUri == null ? null : new File(Uri.parse(localUri).getPath());
            if (callback != null) {
                callback.onDownloadFinished(intent.getStringExtra("uri"), file == null ? null : file.getParent(),
                        file == null ? null : file.getName());
            }
        }
    };

    private DownloadHelper(Context context) {
        this.context = context.getApplicationContext();
        manager = new DownloadManager(this.context);
        LocalBroadcastManager.getInstance(this.context).registerReceiver(receiver,
                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    public static synchronized DownloadHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DownloadHelper(context);
        }
        return instance;
    }

    public void startDownload(String url, DownloadCallback callback) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (dir == null) {
            dir = new File(context.getFilesDir(), Environment.DIRECTORY_DOWNLOADS);
        }
        dir.mkdirs();
        String fileName = URLUtil.guessFileName(url, null, null);
        File file = new File(dir, fileName);
        for (int n = 1; file.exists(); n++) {
            file = new File(dir, n + "-" + fileName);
        }
        String mediaType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(url));
        callbacks.put(manager.enqueue(url, fileName, mediaType, file), callback);
    }
}
