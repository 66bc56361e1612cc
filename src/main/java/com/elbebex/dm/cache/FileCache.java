/*
 * Names each cached file by its URL's decimal hash code, appended to the path
 * FileManager.getSaveFilePath returns.
 */
package com.elbebex.dm.cache;

import android.content.Context;

import com.elbebex.dm.utils.FileManager;

public class FileCache extends AbstractFileCache {

    public FileCache(Context context) {
        super(context);
    }

    @Override
    public String getSavePath(String url) {
        String filename = String.valueOf(url.hashCode());
        // No separator is inserted, so the directory string must already end with one.
        return getCacheDir() + filename;
    }

    @Override
    public String getCacheDir() {
        return FileManager.getSaveFilePath();
    }
}
