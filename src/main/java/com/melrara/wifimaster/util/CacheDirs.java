/*
 * Returns the filesystem paths of three private app directories, webdb, appcache and geodb, each
 * obtained through Context.getDir, which creates the directory when it does not exist yet.
 */
package com.melrara.wifimaster.util;

import android.content.Context;

import java.io.File;

public class CacheDirs {

    public String getWebDbPath(Context context) {
        File dir = context.getDir("webdb", Context.MODE_PRIVATE);
        return dir.getPath();
    }

    public String getAppCachePath(Context context) {
        File dir = context.getDir("appcache", Context.MODE_PRIVATE);
        return dir.getPath();
    }

    public String getGeoDbPath(Context context) {
        return context.getDir("geodb", Context.MODE_PRIVATE).getPath();
    }
}
