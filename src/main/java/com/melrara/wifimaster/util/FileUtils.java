/*
 * Static helpers for local files and for turning Android content or document URIs into filesystem
 * paths. The copy, delete, read and write helpers work on java.io.File. They report failure
 * through a false, null, 0 or 1 return rather than an exception, except readBytes, which lets
 * IOException through. getFilePath picks a resolver by SDK level: the document-URI path on API 19
 * and above, the plain content/file path below. When that yields nothing it falls back to
 * getPathFromMediaId, and all the content lookups finish in queryDataColumn's "_data" query.
 */
package com.melrara.wifimaster.util;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.elbebex.core.WkApplication;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

public class FileUtils {
    public static final String LINE_SEPARATOR = System.getProperty("line.separator");

    /**
     * Children are removed depth-first before their directory, because File.delete only removes an
     * empty directory; the result is only the outcome of deleting dir itself.
     */
    public static boolean deleteRecursively(File dir) {
        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            for (int i = 0; i < files.length; i++) {
                deleteRecursively(files[i]);
            }
        }

        return dir.delete();
    }

    /**
     * 拷贝文件或文件夹. Note: if source is file and target is dir, copy source to <code>new File(target,
     * source.name)</code>
     */
    public static boolean copyFileOrDir(File source, File target) {
        // Folder-to-folder goes through copyDirectory, which nests the source under the target;
        // copying directory a to b gives b/a.
        if (!source.exists()) {
            return false;
        }

        if (source.isFile()) {
            if (target.isDirectory()) { // file to folder
                target = new File(target, source.getName());
            }
            return copyFile(source, target);
        } else { // folder to folder
            return copyDirectory(source, target);
        }
    }

    public static boolean copyFile(File src, File dst) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);

            // Copies in 1 KB chunks, writing only len bytes each time so the last, partial read
            // adds no stale bytes; an existing dst is overwritten, not appended to.
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            AppUtils.closeQuietly(in);
            AppUtils.closeQuietly(out);
        }
    }

    /**
     * Copies the directory src, with its contents, into dstDir.
     *
     * @param src    directory to copy
     * @param dstDir directory that receives the copy
     */
    public static boolean copyDirectory(File src, File dstDir) {
        // The copy lands in dstDir/src.getName(), and recursion passes that new folder as the next
        // dstDir, so the tree shape is kept.
        File fileDir = new File(dstDir, src.getName());
        fileDir.mkdirs();

        File[] files = src.listFiles();
        for (int i = 0; i < files.length; i++) {
            File temp = files[i];

            if (temp.isDirectory()) { // 如果是子文件夹
                copyDirectory(temp, fileDir);
            } else {
                File newFile = new File(fileDir, temp.getName());
                copyFile(temp, newFile);
            }
        }

        // The results of the nested copyFile and copyDirectory calls are not checked before this
        // return.
        return true;
    }

    public static String readTextUtf8(File file) {
        return readText(file, "utf-8");
    }

    public static String readText(File file, String encoding) {
        if (!file.exists()) {
            return null;
        }

        if (encoding == null) {
            encoding = "utf-8";
        }

        // readLine strips \n, \r or \r\n, and each line gets the platform separator back,
        // including after the last one; "a\r\nb" therefore comes back as "a" + sep + "b" + sep.
        StringBuffer sb = new StringBuffer(300);
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), encoding));
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
                sb.append(LINE_SEPARATOR);
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        return sb.toString();
    }

    public static int writeTextUtf8(File file, String text) {
        return writeText(file, text, "utf-8");
    }

    /**
     * Returns 0 on success and 1 on any IOException; missing parent folders and the file are
     * created first, and existing content is replaced.
     */
    public static int writeText(File file, String text, String encoding) {
        try {
            if (!file.exists()) {
                File parent = file.getParentFile();
                if (parent != null && !parent.exists()) {
                    parent.mkdirs();
                }
                file.createNewFile();
            }

            if (encoding == null) {
                encoding = "utf-8";
            }

            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), encoding));
            writer.append(text);
            writer.flush();
            writer.close();
            return 0;
        } catch (IOException e) {
            e.printStackTrace();
            return 1;
        }
    }

    public static String getPathFromContentUri(Context context, Uri uri) {
        // For content URIs the first row's MediaStore DATA column is the path, or null when the
        // query has no rows.
        if (uri.getScheme().toString().compareTo("content") == 0) // content://开头的uri
        {
            Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);

            String path = null;
            if (cursor.moveToFirst()) {
                path = cursor.getString(0);
            }
            cursor.close();
            return path;
        } else if (uri.getScheme().toString().compareTo("file") == 0) {
            // file://开头的uri
            uri.toString();

            String path = uri.toString().replace("file://", "");
            if (!path.startsWith("/mnt")) {
                path = "/mnt" + path;
            }
            return path;
        }

        return null;
    }

    @SuppressLint("NewApi")
    public static String getPathFromDocumentUri(Context context, Uri uri) {
        String pathString = null;
        Uri tempUri = null;
        String tempString = null;
        String[] temp = null;

        // Document URIs are resolved by their provider authority; any other URI is handled by
        // scheme further down.
        if (Build.VERSION.SDK_INT >= 19 && DocumentsContract.isDocumentUri(context, uri)) { // 4.4以后的
            if (isExternalStorageDocument(uri)) {
                tempString = DocumentsContract.getDocumentId(uri);
                // The document id has the form volume:relative path; for "primary:DCIM/x.jpg" the
                // result is the external storage root + "/DCIM/x.jpg". Other volumes fall through
                // and return null.
                temp = tempString.split(":");
                if ("primary".equalsIgnoreCase(temp[0])) {
                    pathString = Environment.getExternalStorageDirectory() + "/" + temp[1];
                    return pathString;
                }
            } else if (isDownloadsDocument(uri)) {
                String id = DocumentsContract.getDocumentId(uri);
                // Newer platforms give "raw:" and the file's path, or ids such as "msf:42" that
                // getPathFromMediaId resolves; only a plain number is a public download's row.
                if (id.startsWith("raw:")) {
                    return id.substring(4);
                }
                if (!TextUtils.isDigitsOnly(id)) {
                    return null;
                }
                // A numeric id is a row in the public downloads table, and its "_data" column
                // holds the path.
                tempUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"),
                        Long.valueOf(id));
                pathString = queryDataColumn(context, tempUri, null, null);
                return pathString;
            } else if (isMediaDocument(uri)) {
                tempString = DocumentsContract.getDocumentId(uri);
                // Ids look like "image:42"; the prefix picks the MediaStore table, and the number
                // after the colon is matched against _id.
                temp = tempString.split(":");
                String type = temp[0];
                if ("image".equals(type)) {
                    tempUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    tempUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    tempUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                String selection = "_id=?";
                String[] selectionArgs = new String[]{temp[1]};
                pathString = queryDataColumn(context, tempUri, selection, selectionArgs);
                return pathString;
            }
        } else {
            // Outside document URIs a content URI is queried directly for "_data", and a file
            // URI's path is used as is.
            String tempUriScheme = uri.getScheme();
            if ("content".equalsIgnoreCase(tempUriScheme)) {
                pathString = queryDataColumn(context, uri, null, null);
                return pathString;
            } else if ("file".equalsIgnoreCase(tempUriScheme)) { // 正常路径
                pathString = uri.getPath();
                return pathString;
            }
        }
        return pathString;
    }


    /**
     * Returns the "_data" column of the first matching row, or null when the query returns no
     * cursor or no rows; the cursor is closed in finally on both paths. getColumnIndexOrThrow
     * throws IllegalArgumentException if the provider lacks that column.
     */
    public static String queryDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        String column = "_data";
        String[] projection = {column};

        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs,
                    null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(index);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    public static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    public static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    public static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    public static String getPathFromMediaId(Uri currImageURI, Context context) {
        String path = null;
        // Reads column 0 of the URI's first row as a document id and keeps what follows the last
        // colon: "image:42" gives "42", and an id with no colon is kept whole because lastIndexOf
        // returns -1.
        Cursor cursor = context.getContentResolver().query(currImageURI, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            String document_id = cursor.getString(0);
            document_id = document_id.substring(document_id.lastIndexOf(":") + 1);
            cursor.close();

            // The id is looked up only in the external images table, so non-image ids find no row
            // and give null.
            path = queryDataColumn(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    MediaStore.Images.Media._ID + " = ? ", new String[]{document_id});
        } else if (cursor != null) {
            cursor.close();
        }
        return path;
    }

    /**
     * Returns "" for an empty path or a file that does not exist, so callers never get null.
     */
    public static String getFileName(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return "";
        }

        File file = new File(filePath);
        if (!file.exists()) {
            return "";
        }

        return file.getName();
    }

    /**
     * Unlike copyFile, IOException reaches the caller; both streams are closed in finally whether
     * the read succeeds or not.
     */
    public static byte[] readBytes(File src) throws IOException {
        InputStream is = null;
        ByteArrayOutputStream byteOs = null;

        try {
            byte[] buffer = new byte[4096];
            byteOs = new ByteArrayOutputStream();

            is = new FileInputStream(src);
            int len;
            while ((len = is.read(buffer)) != -1) {
                byteOs.write(buffer, 0, len);
            }

            return byteOs.toByteArray();
        } finally {
            AppUtils.closeQuietly(byteOs);
            AppUtils.closeQuietly(is);
        }
    }

    /**
     * Returns 0 both for a missing or empty path and for an existing empty file, so 0 alone does
     * not show that the file exists.
     */
    public static long getFileSize(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return 0;
        }

        File file = new File(filePath);
        if (!file.exists()) {
            return 0;
        }

        return file.length();
    }

    public static String getFilePath(Context context, Uri uri) {
        String picPath = null;
        // The document-URI resolver covers API 19 and above, including the plain content and file
        // cases; older versions use getPathFromContentUri.
        if (Build.VERSION.SDK_INT >= 19) {
            picPath = getPathFromDocumentUri(context, uri);
        } else {
            picPath = getPathFromContentUri(context, uri);
        }
        // A null or empty result from either resolver triggers the media-id lookup as a last
        // attempt.
        if (TextUtils.isEmpty(picPath)) {
            picPath = getPathFromMediaId(uri, context);
        }

        return picPath;
    }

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
