/*
 * Decides what happens after a successful scan. It plays a scan sound, then sends http or https
 * text to the app's own browser action, returns other text to a caller that asked for a result, or
 * shows the text in a toast. Every non-empty path finishes the activity.
 */
package com.elbebex.scan.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.elbebex.zxing.R;

public class ScanResultManager {
    public static final String FOR_RESULT = "FOR_RESULT";
    public static final String QR_CODE = "QR_CODE";
    private String result;
    private Activity mContext;

    /**
     * 扫描成功后的跳转逻辑
     *
     * @param context 基于activity的上下文
     * @param rawData 解码后的字符串
     */
    public static void doResultMatch(Context context, String rawData) {
        // Empty text does nothing at all: no sound plays and the activity is not finished.
        if (TextUtils.isEmpty(rawData)) {
            return;
        }

        playScanAudio(context);
        if (URLUtil.isNetworkUrl(rawData)) {
            Intent intent = new Intent("wifi.intent.action.WIFI_MASTER_BROWSER");
            // Limiting the intent to this package keeps the browser action inside the app.
            intent.setPackage(context.getPackageName());
            intent.putExtra("web_url", rawData);
            context.startActivity(intent);
            ((Activity) context).finish();
        } else {
            Activity activity = (Activity) context;
            Intent intent = activity.getIntent();
            // Reads FOR_RESULT from the activity's launch intent, not from fragment arguments.
            boolean forResult = intent.getBooleanExtra(FOR_RESULT, false);
            if (forResult) {
                // The launch intent itself is reused as the result and carries the text under
                // QR_CODE.
                intent.putExtra(QR_CODE, rawData);
                activity.setResult(Activity.RESULT_OK, intent);
                activity.finish();
                activity.overridePendingTransition(0, 0);
            } else {
                if (TextUtils.isEmpty(rawData)) {
                    Toast.makeText(context, "数据为空~", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, rawData, Toast.LENGTH_SHORT).show();
                }
                activity.finish();
            }
        }
    }

    /**
     * Each call creates a new player that releases itself when playback completes.
     */
    private static void playScanAudio(Context context) {
        MediaPlayer mp = MediaPlayer.create(context, R.raw.wtscan_qrcode_scan_result);
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                player.release();
            }
        });
        mp.start();
    }
}
