// Stand-in for the camera manager of the QR capture module (ZXing's Android client, not served as a library):
// the phone's camera is a device, so its preview is the picture that the setting "wifimaster.camera" names (a
// file path). Each preview frame it gives is that picture as the camera's NV21 data (luminance first); without
// the setting, or with a picture it can't read, the camera doesn't open.
package com.google.zxing.client.android.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class CameraManager {

    /** the time between two preview frames */
    private static final long FRAME_MILLIS = 100;

    private boolean open;
    private boolean previewing;

    public CameraManager(Context context) {
    }

    public synchronized boolean isOpen() {
        return open;
    }

    /**
     * openDriver ignores the holder and shows nothing on the surface, unlike ZXing's, which opens
     * the device camera and displays its preview there.
     */
    public synchronized void openDriver(SurfaceHolder holder) throws IOException {
        if (picture() == null) {
            throw new IOException("no camera");
        }
        open = true;
    }

    public synchronized void startPreview() {
        previewing = open;
    }

    public synchronized void closeDriver() {
        previewing = false;
        open = false;
    }

    private static Bitmap picture() {
        try {
            byte[] bytes = Files.readAllBytes(new File(System.getProperty("wifimaster.camera", "")).toPath());
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * the next preview frame goes to handler as message (arg1 width, arg2 height, obj the NV21 bytes), a frame
     * time after the request, on the handler's thread
     */
    public synchronized void requestPreviewFrame(final Handler handler, final int message) {
        if (!previewing) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(FRAME_MILLIS);
                } catch (InterruptedException e) {
                    return;
                }
                Bitmap picture = picture();
                if (picture == null || !isOpen()) {
                    return;
                }
                int width = picture.getWidth();
                int height = picture.getHeight();
                int[] pixels = new int[width * height];
                picture.getPixels(pixels, 0, width, 0, 0, width, height);
                // Only the luminance plane is filled; the chroma half stays zero, unlike a real
                // camera frame, which carries colour there.
                byte[] frame = new byte[width * height * 3 / 2];
                for (int i = 0; i < pixels.length; i++) {
                    int p = pixels[i];
                    frame[i] = (byte) ((Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000);
                }
                handler.obtainMessage(message, width, height, frame).sendToTarget();
            }
        });
    }
}
