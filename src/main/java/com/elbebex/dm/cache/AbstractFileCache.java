/*
 * Maps each URL to a file in a cache directory that subclasses supply. The constructor reads that
 * directory once and creates it, and clear deletes it.
 */
package com.elbebex.dm.cache;

import android.content.Context;

import com.elbebex.dm.utils.FileHelper;

import java.io.File;

public abstract class AbstractFileCache {

    private String mDirString;

    public AbstractFileCache(Context context) {
        mDirString = getCacheDir();
        FileHelper.createDirectory(mDirString);
    }

    public abstract String getCacheDir();

    /**
     * Builds the File without checking that it exists, so callers test exists() themselves.
     */
    public File getFile(String url) {
        return new File(getSavePath(url));
    }

    public abstract String getSavePath(String url);

    public void clear() {
        FileHelper.deleteDirectory(mDirString);
    }
}
