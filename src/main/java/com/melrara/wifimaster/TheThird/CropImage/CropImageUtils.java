package com.melrara.wifimaster.TheThird.CropImage;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.melrara.wifimaster.Base.AppConstants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Picture helpers of the photo screens: a square crop of a picture, and a copy of a picture that fits a size
 * limit for upload.
 */
public class CropImageUtils {

    /** the longest side a picture is decoded to */
    private static final int MAX_SIDE = 1280;

    /**
     * Decodes the picture at the path, sampled down so that its longest side stays near maxSide; null when it
     * can't be read.
     */
    static Bitmap decode(String path, int maxSide) {
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= maxSide) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    /** writes the bitmap as a JPEG of the quality to a new file in the app's folder; its path, or null */
    static String save(Bitmap bitmap, int quality, String prefix) {
        File file = new File(AppConstants.AppDirs.getRootDir(), prefix + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            return file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A JPEG copy of the picture of at most maxBytes where the quality allows it (the picture as it is when it
     * is already small enough); null when the picture can't be read.
     */
    public static String compressImage(String path, int maxBytes) {
        if (path != null && new File(path).length() > 0 && new File(path).length() <= maxBytes) {
            return path;
        }
        Bitmap bitmap = decode(path, MAX_SIDE);
        if (bitmap == null) {
            return null;
        }
        int quality = 90;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bytes);
        while (bytes.size() > maxBytes && quality > 10) {
            quality -= 10;
            bytes.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bytes);
        }
        return save(bitmap, quality, "compress_");
    }
}
