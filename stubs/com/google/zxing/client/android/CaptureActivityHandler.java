// Stand-in for the capture handler of the QR capture module (ZXing's Android client, not served as a library):
// it decodes the camera's preview frames with ZXing core on its own thread, frame after frame, until one holds a
// code, then hands the result to the capture fragment on the main thread.
package com.google.zxing.client.android;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.elbebex.scan.WkScanMessager;
import com.elbebex.scan.ui.CaptureFragment;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.client.android.camera.CameraManager;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

public final class CaptureActivityHandler extends Handler {

    private static final int DECODE = 1;
    private static final int DECODED = 2;
    private static final int DECODE_FAILED = 3;

    private final CaptureFragment fragment;
    private final MultiFormatReader reader = new MultiFormatReader();
    private final HandlerThread decodeThread = new HandlerThread("decode");
    private final Handler decodeHandler;
    private boolean decoding;

    /**
     * Unlike ZXing's handler, whose constructor starts the camera preview and decoding, this one
     * decodes nothing until restartPreviewAndDecode is called.
     */
    public CaptureActivityHandler(CaptureFragment fragment, Collection<BarcodeFormat> decodeFormats,
            Map<DecodeHintType, ?> baseHints, String characterSet) {
        super(Looper.getMainLooper());
        this.fragment = fragment;
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        if (baseHints != null) {
            hints.putAll(baseHints);
        }
        hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats != null ? decodeFormats : EnumSet.of(BarcodeFormat.QR_CODE));
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
        reader.setHints(hints);
        decodeThread.start();
        decodeHandler = new Handler(decodeThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == DECODE) {
                    decode((byte[]) msg.obj, msg.arg1, msg.arg2);
                }
            }
        };
    }

    /** the capture thread: the camera is opened and closed on it, and its frames are decoded there */
    public Handler getDecodeHandler() {
        return decodeHandler;
    }

    /** the preview runs: the viewfinder starts drawing and frames are decoded until one holds a code */
    public void restartPreviewAndDecode() {
        decoding = true;
        WkScanMessager.sendScanResult(WkScanMessager.MSG_APP_SCAN_ANIMATOR_START, null);
        requestFrame();
    }

    /**
     * ZXing's version also stops the camera preview and waits up to half a second for the decode
     * thread to end; this one does neither.
     */
    public void quitSynchronously() {
        decoding = false;
        decodeThread.quit();
        removeMessages(DECODED);
        removeMessages(DECODE_FAILED);
    }

    private void requestFrame() {
        CameraManager cameraManager = fragment.getCameraManager();
        if (cameraManager != null) {
            cameraManager.requestPreviewFrame(decodeHandler, DECODE);
        }
    }

    private void decode(byte[] frame, int width, int height) {
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(frame, width, height, 0, 0, width, height, false);
        try {
            Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            obtainMessage(DECODED, result).sendToTarget();
        } catch (ReaderException e) {
            obtainMessage(DECODE_FAILED).sendToTarget();
        } finally {
            reader.reset();
        }
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == DECODED) {
            decoding = false;
            // ZXing passes the frame's thumbnail and its scale factor here; this stub always
            // passes no bitmap and 1.
            fragment.handleDecode((Result) msg.obj, null, 1f);
        } else if (msg.what == DECODE_FAILED && decoding) {
            requestFrame();
        }
    }
}
