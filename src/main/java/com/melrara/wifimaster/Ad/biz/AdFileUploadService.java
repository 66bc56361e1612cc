/*
 * Contract for uploading an image, given a file path or bitmap.
 */
package com.melrara.wifimaster.Ad.biz;

import android.graphics.Bitmap;

public interface AdFileUploadService {

    AdResponse upload(String filePath);

    AdResponse upload(Bitmap bitmap);
}
