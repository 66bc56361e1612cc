package com.elbebex.dm.utils;

import com.elbebex.core.WkApplication;

import java.io.File;

public class FileManager {

    /** the download list's folder for the pictures it keeps, ending in "/" */
    public static String getSaveFilePath() {
        return new File(WkApplication.getAppContext().getCacheDir(), "dm").getPath() + File.separator;
    }
}
