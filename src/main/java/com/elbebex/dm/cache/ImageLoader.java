package com.elbebex.dm.cache;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;
import android.widget.RemoteViews;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads bitmaps by URL from a memory cache, then a file cache, then HTTP, on a pool of five
 * threads.
 */
public class ImageLoader {

    /**
     * The singleton instance of ImageLoader
     */
    private static ImageLoader sLoader;

    /**
     * A in-memory cache for images
     */
    private MemoryCache mMemoryCache = new MemoryCache();

    /**
     * The disk cache for images
     */
    private AbstractFileCache mFileCache;

    /**
     * The image views
     */
    private Map<ImageView, String> mImageViews = Collections
            .synchronizedMap(new WeakHashMap<ImageView, String>());

    private ExecutorService mExecutorService;

    private ImageLoader(Context context) {
        mFileCache = new FileCache(context);
        mExecutorService = Executors.newFixedThreadPool(5);
    }

    /**
     * Only the context passed on the first call is used; later calls return the same loader.
     */
    public static ImageLoader getInstance(Context context) {
        if (null == sLoader) {
            synchronized (ImageLoader.class) {
                if (null == sLoader) {
                    sLoader = new ImageLoader(context);
                }
            }
        }

        return sLoader;
    }

    /**
     * This method is the brain of the ImageLoader, which check if the URL is
     * already cached
     * 
     * @param url
     * @param imageView
     * @param localImage
     */
    public void displayImage(String url, ImageView imageView, boolean localImage) {
        // The latest URL is recorded for the view before loading, so tasks started for an earlier
        // URL see the mismatch and drop their result.
        mImageViews.put(imageView, url);

        Bitmap bitmap = mMemoryCache.get(url);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            // With localImage set, a cache miss queues nothing and leaves the view unchanged.
            if (!localImage) queuePhoto(url, imageView);
        }
    }

    /**
     * This method notifies the RemoteViews of a image to display
     * 
     * @param url
     * @param viewId
     * @param views
     */
    public void displayImage(String url, int viewId, RemoteViews views) {
        // A null or empty URL does nothing.
        if (url == null || url.length() == 0) {
            return;
        }

        Bitmap bitmap = mMemoryCache.get(url);
        if (null != bitmap) {
            views.setImageViewBitmap(viewId, bitmap);
        } else {
            // This task only fills the memory cache and never touches the views, so a later call
            // with the same URL is what shows the bitmap.
            mExecutorService.submit(new RemotePhotosLoader(url));
        }
    }

    /**
     * Create photo to load instance for imageview
     * 
     * @param url
     * @param imageView
     */
    private void queuePhoto(String url, ImageView imageView) {
        PhotoToLoad photoToLoad = new PhotoToLoad(url, imageView);
        mExecutorService.submit(new PhotosLoader(photoToLoad));
    }

    /**
     * Get the bitmap of the url
     * 
     * @param url
     * @return
     */
    public Bitmap getBitmap(String url) {
        // A cached file that fails to decode falls through to a download, which overwrites it.
        File file = mFileCache.getFile(url);

        Bitmap bitmap = null;
        if (null != file && file.exists()) {
            bitmap = decodeFile(file);
        }

        if (bitmap != null) return bitmap;

        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // Connect and read timeouts are 50000 ms, 50 seconds each.
            conn.setConnectTimeout(50000);
            conn.setReadTimeout(50000);
            conn.setInstanceFollowRedirects(true);

            // The download is written to the cache file and decoded from there, so downloads get
            // the same scaled decode. Any exception returns null.
            try (InputStream input = conn.getInputStream();
                    OutputStream output = new FileOutputStream(file)) {
                CopyStream(input, output);
            }

            bitmap = decodeFile(file);

            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            // A download cut off midway is not kept, so no later call decodes it as a whole image.
            file.delete();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        return null;
    }

    /**
     * Decodes image and scales it to reduce memory consumption
     * 
     * @param file
     * @return
     */
    private Bitmap decodeFile(File file) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // This first pass reads only the image size, not the pixels.
            options.inJustDecodeBounds = true;
            try (FileInputStream input = new FileInputStream(file)) {
                BitmapFactory.decodeStream(input, null, options);
            }

            final int REQUIRES_SIZE = 100;

            int width = options.outWidth;
            int height = options.outHeight;
            int scale = 1;
            // Halves while both halves stay at least 100 pixels. A 1000x600 image gives 500x300,
            // then 250x150; 125x75 is too small, so the scale is 4. Images under 200 pixels on
            // either side keep scale 1.
            while (true) {
                if (width / 2 < REQUIRES_SIZE || height / 2 < REQUIRES_SIZE) {
                    break;
                }
                width /= 2;
                height /= 2;
                scale *= 2;
            }

            // decode with inSampleSize
            BitmapFactory.Options sampleOptions = new BitmapFactory.Options();
            sampleOptions.inSampleSize = scale;

            try (FileInputStream input = new FileInputStream(file)) {
                return BitmapFactory.decodeStream(input, null,
                        sampleOptions);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Task for the queue
     */
    private class PhotoToLoad {

        public String mUrl;
        public ImageView mImageView;

        public PhotoToLoad(String url, ImageView imageView) {
            this.mUrl = url;
            this.mImageView = imageView;
        }
    }

    private class PhotosLoader implements Runnable {

        PhotoToLoad mPhotoToLoad;

        PhotosLoader(PhotoToLoad photoToLoad) {
            this.mPhotoToLoad = photoToLoad;
        }

        @Override
        public void run() {
            // Skips the download if the view has already been given another URL.
            if (imageViewReused(mPhotoToLoad)) return;

            Bitmap bitmap = getBitmap(mPhotoToLoad.mUrl);
            // Stored even when the view has moved on, so a later request for the URL hits memory.
            mMemoryCache.put(mPhotoToLoad.mUrl, bitmap);

            // Checked again because the view may be rebound during the download.
            if (imageViewReused(mPhotoToLoad)) return;

            // The view's context must be an Activity, or the cast throws.
            BitmapDisplayer bd = new BitmapDisplayer(bitmap, mPhotoToLoad);
            ((Activity) mPhotoToLoad.mImageView.getContext()).runOnUiThread(bd);
        }
    }

    private class RemotePhotosLoader implements Runnable {

        String mUrl;

        RemotePhotosLoader(String url) {
            mUrl = url;
        }

        @Override
        public void run() {
            Bitmap bitmap = getBitmap(mUrl);
            mMemoryCache.put(mUrl, bitmap);
        }
    }

    /**
     * Check if the image view is reused or not
     * 
     * @param photoToLoad
     * @return true if reused otherwise false
     */
    private boolean imageViewReused(PhotoToLoad photoToLoad) {
        String tag = mImageViews.get(photoToLoad.mImageView);
        // A view with no recorded URL counts as reused.
        if (tag == null || !tag.equals(photoToLoad.mUrl)) return true;

        return false;
    }

    private class BitmapDisplayer implements Runnable {

        Bitmap mBitmap;
        PhotoToLoad mPhotoToLoad;

        public BitmapDisplayer(Bitmap bitmap, PhotoToLoad photoToLoad) {
            this.mBitmap = bitmap;
            this.mPhotoToLoad = photoToLoad;
        }

        @Override
        public void run() {
            // Checked once more on the UI thread, since the view can be rebound after posting. A
            // null bitmap leaves the view as it was.
            if (imageViewReused(mPhotoToLoad)) return;

            if (mBitmap != null) {
                mPhotoToLoad.mImageView.setImageBitmap(mBitmap);
            }
        }
    }

    public void clearCache() {
        mMemoryCache.clear();
        mFileCache.clear();
    }

    /**
     * Copies in 1024-byte chunks until end of stream. Errors are printed and passed on to the
     * caller, and neither stream is closed here.
     */
    public static void CopyStream(InputStream input, OutputStream output) throws IOException {
        try {
            byte buffer[] = new byte[1024];
            int len;
            while (true) {
                len = input.read(buffer, 0, 1024);
                if (len == -1) break;

                output.write(buffer, 0, len);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }
}
