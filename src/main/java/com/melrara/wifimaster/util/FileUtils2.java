package com.melrara.wifimaster.util;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.elbebex.core.WkApplication;

import java.io.File;

/**
 * The photo screens' file helpers: a File for a path, and the content URI a camera app writes it through.
 */
public class FileUtils2 {

    /** the File at the path, its folder created when missing */
    public static File getFileByPath(String path) {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        return file;
    }

    /** the file's content URI, given to the camera under EXTRA_OUTPUT */
    public static Uri getUriForFile(File file) {
        Context context = WkApplication.getAppContext();
        // the authority the manifest gives the FileProvider
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }
}
