/*
 * Runs a camera preview for barcode decoding and passes results to an abstract hook. onResume
 * attaches a SurfaceView to preview_view_layout and waits for surfaceCreated; if a surface already
 * exists, it reopens the camera directly. Camera open and close are always Runnables posted to the
 * decode handler taken from CaptureActivityHandler, so they run in posting order on that queue.
 * hasSurface is the shared flag that tells onResume, onPause and surfaceCreated which path to
 * take. handleDecode drops results unless the fragment is resumed, and subclasses act on the rest
 * in handleDecodeResult.
 */
package com.elbebex.scan.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import bluefay.app.Fragment;

import com.google.zxing.Result;
import com.google.zxing.client.android.CaptureActivityHandler;
import com.google.zxing.client.android.camera.CameraManager;
import com.bluefay.log.Logger;
import com.bluefay.msg.MessageHandler;
import com.elbebex.analytics.AnalyticsAgent;
import com.elbebex.core.WkApplication;
import com.elbebex.scan.WkScanMessager;
import com.elbebex.zxing.R;

public abstract class CaptureFragment extends Fragment implements SurfaceHolder.Callback {
    /**
     * Only the viewfinder-animation start message is subscribed, so msgHandler reacts to nothing
     * else.
     */
    private static int[] msgIds = new int[]{WkScanMessager.MSG_APP_SCAN_ANIMATOR_START};
    private CaptureActivityHandler captureHandler;
    private CameraManager cameraManager;
    /**
     * True between surfaceCreated and surfaceDestroyed, and reset whenever onCreateView inflates a
     * new layout.
     */
    private boolean hasSurface;

    /**
     * Used when the surface survived a pause: it finds the existing SurfaceView again and reopens
     * the camera. Any failure, such as a missing view once the activity is gone, is only logged.
     */
    private Runnable runnableAfterResume = new Runnable() {
        @Override
        public void run() {
            try {
                ViewGroup viewLayout = (ViewGroup) getActivity().findViewById(R.id.preview_view_layout);
                SurfaceView surfaceView = (SurfaceView) viewLayout.getChildAt(0);
                SurfaceHolder holder = surfaceView.getHolder();
                initCamera(holder);
            } catch (Exception e) {
                Logger.debug("SCAN: %s", e);
            }
        }
    };

    /**
     * Posted to the same queue as the open runnables, so an open posted earlier completes before
     * this close.
     */
    private Runnable runnableAfterPause = new Runnable() {
        @Override
        public void run() {
            if (cameraManager != null) {
                cameraManager.closeDriver();
            }
        }
    };


    /**
     * Registered only between onResume and onPause. The activity and view are checked because
     * either may be gone when the message arrives.
     */
    private MessageHandler msgHandler = new MessageHandler(msgIds) {
        @Override
        public void handleMessage(Message msg) {
            if (getActivity() != null) {
                ViewfinderView view = (ViewfinderView) getActivity().findViewById(R.id.viewfinder_view);
                if (view != null) {
                    view.startDrawViewfinder();
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AnalyticsAgent.getInstance().onEvent("wkqrs_atcf");
        super.onCreate(savedInstanceState);
        captureHandler = new CaptureActivityHandler(this, null, null, "UTF-8");
        cameraManager = new CameraManager(getActivity());
        AnalyticsAgent.getInstance().onEvent("wkqrs_atcf_f");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops decoding before the references are dropped, so runInAsyncHandler must not be
        // called after onDestroy.
        captureHandler.quitSynchronously();
        captureHandler = null;
        cameraManager = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        hasSurface = false;
        return inflater.inflate(R.layout.capture, null);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!hasSurface) {
            Logger.debug("SCAN:%s", "has no surface, addCallback");
            ViewGroup viewLayout = (ViewGroup) getActivity().findViewById(R.id.preview_view_layout);
            SurfaceView surfaceView;
            // The first resume creates the SurfaceView in code; later resumes reuse child 0, so
            // the layout must hold only that view.
            if (viewLayout.getChildCount() == 0) {
                surfaceView = new SurfaceView(getActivity());
                viewLayout.addView(surfaceView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            } else {
                surfaceView = (SurfaceView) viewLayout.getChildAt(0);
            }
            SurfaceHolder holder = surfaceView.getHolder();
            // Opening the camera waits for surfaceCreated, which fires once the surface is ready.
            holder.addCallback(this);
        } else {
            // The surface already exists, so no surfaceCreated callback will come; open the camera
            // directly.
            runInAsyncHandler(runnableAfterResume);
        }

        WkApplication.addListener(msgHandler);
    }

    private void runInAsyncHandler(Runnable r) {
        captureHandler.getDecodeHandler().post(r);
    }

    @Override
    public void onPause() {
        super.onPause();
        WkApplication.removeListener(msgHandler);
        // The callback is removed only while no surface has arrived. Once hasSurface is true it
        // stays registered, so surfaceDestroyed can still reset the flag.
        if (!hasSurface) {
            ViewGroup viewLayout = (ViewGroup) getActivity().findViewById(R.id.preview_view_layout);
            SurfaceView surfaceView = (SurfaceView) viewLayout.getChildAt(0);
            SurfaceHolder holder = surfaceView.getHolder();
            holder.removeCallback(this);
        }
        ((ViewfinderView) getActivity().findViewById(R.id.viewfinder_view)).stopDrawViewFinder();
        // The camera closes asynchronously, after viewfinder drawing has already stopped.
        runInAsyncHandler(runnableAfterPause);
    }

    public void surfaceCreated(SurfaceHolder holder) {
        Logger.debug("SCAN:%s", "surfaceCreated");
        // A null holder is only logged here; initCamera later throws IllegalStateException for it
        // on the decode queue.
        if (holder == null) {
            Logger.debug("SCAN:%s", "*** WARNING *** surfaceCreated() gave us a null surface!");
        }
        // Keeps a second surfaceCreated before surfaceDestroyed from posting a second open.
        if (!hasSurface) {
            hasSurface = true;
            Logger.debug("SCAN:%s", "initCamera in surfaceCreated");
            runInAsyncHandler(new Runnable() {
                @Override
                public void run() {
                    initCamera(holder);
                }
            });
        }
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        Logger.debug("SCAN:%s", "surfaceDestroyed");
        hasSurface = false;
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    /**
     * A barcode has been decoded: stops the viewfinder and passes the result on.
     *
     * @param rawResult The contents of the barcode.
     */
    public void handleDecode(Result rawResult, Bitmap bitmap,
                             float scaleFactor) {
        // Results that arrive after onPause are dropped, so no routing starts from a paused
        // screen.
        if (!isResumed()) {
            return;
        }

        ((ViewfinderView) getActivity().findViewById(R.id.viewfinder_view)).stopDrawViewFinder();
        handleDecodeResult(rawResult);
    }

    /**
     * Initializes the camera and starts the handler to begin previewing.
     *
     * @param surfaceHolder The surface object which the camera will draw preview frames into.
     */
    private void initCamera(SurfaceHolder surfaceHolder) {
        Logger.debug("SCAN:%s", "initCamera");
        if (surfaceHolder == null) {
            throw new IllegalStateException("No SurfaceHolder provided");
        }
        // cameraManager is null after onDestroy, and an open that already happened is not
        // repeated.
        if (cameraManager == null || cameraManager.isOpen()) {
            Logger.debug("SCAN:%s", "initCamera() while already open -- late SurfaceView callback?");
            return;
        }

        // The order matters: the driver is opened on the holder, then the preview starts, then
        // decoding restarts. Any failure ends the activity with a toast.
        try {
            cameraManager.openDriver(surfaceHolder);
            cameraManager.startPreview();
            captureHandler.restartPreviewAndDecode();
        } catch (Exception e) {
            Logger.debug("SCAN:%s", e);
            displayFrameworkBugMessageAndExit();
            return;
        }
    }

    public void displayFrameworkBugMessageAndExit() {
        if (getActivity() != null) {
            // The toast and finish run on the UI thread, and the activity is checked again there
            // because it may detach in between.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() == null) {
                        return;
                    }

                    Toast.makeText(getActivity(), R.string.msg_camera_framework_bug, Toast.LENGTH_LONG).show();
                    getActivity().finish();
                }
            });
        }
    }


    /**
     * Called only on a resumed fragment with the decoded barcode; the implementation decides where
     * the text goes.
     */
    public abstract void handleDecodeResult(Result rawResult);

    /**
     * @return the capture handler
     */
    public Handler getCaptureHandler() {
        return captureHandler;
    }

    /**
     * @return the camera manager
     */
    public CameraManager getCameraManager() {
        return cameraManager;
    }
}
