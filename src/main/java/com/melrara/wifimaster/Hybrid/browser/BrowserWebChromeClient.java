/*
 * Routes a page's file chooser through the photo picker. onShowFileChooser keeps the page's
 * callback and shows the picker. The host must forward its activity results to
 * handleActivityResult, which turns the camera's temp file or the gallery's URI into the answer.
 * answer delivers at most once and clears the callback, so every path ends the pending request.
 */
package com.melrara.wifimaster.Hybrid.browser;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.bluefay.core.Callback;
import com.melrara.wifimaster.Native.Activity.View.MerchantAuthentication.PhotoPicker;

import java.io.File;

/**
 * The chrome client of a page shown in a fragment: the page's file chooser goes through the photo picker
 * (camera or gallery, started from the fragment), and the picture taken or picked goes back to the page.
 */
public class BrowserWebChromeClient extends WebChromeClient {

    private PhotoPicker photoPicker;
    /**
     * The callback of the chooser still waiting, or null when none is. WebView expects exactly one
     * onReceiveValue for each chooser it opens.
     */
    private ValueCallback<Uri[]> filePathCallback;

    public BrowserWebChromeClient(Fragment fragment) {
    }

    public void setPhotoPicker(PhotoPicker photoPicker) {
        this.photoPicker = photoPicker;
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback, FileChooserParams params) {
        if (photoPicker == null) {
            // Returning false leaves the chooser to WebView, which then cancels it.
            return false;
        }
        // An earlier chooser that is still waiting gets null first, so it is never left open.
        answer(null);
        filePathCallback = callback;
        photoPicker.show(0, 1, new Callback() {
            @Override
            public void run(int code, String msg, Object data) {
                // the picker was closed without a choice
                answer(null);
            }
        });
        return true;
    }

    /** the camera's (0) or the gallery's (1) answer to the page's chooser; false for any other request */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request code, for example 2, returns false so the host can handle that result
        // itself.
        if (filePathCallback == null || (requestCode != 0 && requestCode != 1)) {
            return false;
        }
        Uri uri = null;
        // The camera returns no data; its picture is the picker's temp file, so the URI is built
        // from that path.
        if (resultCode == Activity.RESULT_OK && requestCode == 0) {
            String path = photoPicker.getTempPhotoPath();
            uri = path != null ? Uri.fromFile(new File(path)) : null;
        } else if (resultCode == Activity.RESULT_OK && data != null) {
            uri = data.getData();
        }
        answer(uri != null ? new Uri[]{uri} : null);
        return true;
    }

    private void answer(Uri[] uris) {
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(uris);
            filePathCallback = null;
        }
    }
}
