package com.melrara.wifimaster.util;

import android.app.Activity;
import android.content.Context;

import java.io.File;

/**
 * Clears the app's cache folders (the web pages', the image loader's and the other caches) on a
 * worker thread, then tells the user.
 */
public class CacheCleaner {

    private final Context context;

    public CacheCleaner(Activity activity) {
        this.context = activity.getApplicationContext();
    }

    public void start() {
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                clear(context.getCacheDir());
                clear(context.getExternalCacheDir());
                ToastUtils.showToast(context, "缓存已清除");
            }
        });
    }

    private static void clear(File dir) {
        File[] files = dir == null ? null : dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            FileUtils.deleteRecursively(files[i]);
        }
    }
}
