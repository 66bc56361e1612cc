/*
 * Routes decoded barcode text to one of three places, chosen from the fragment's arguments: a
 * numbered app message, an activity result, or ScanResultManager's default handling.
 * handleDecodeResult logs the text and passes it to handleBusiness. handleBusiness finishes the
 * screen itself on the first two routes and on empty input.
 */
package com.elbebex.scan.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.zxing.Result;
import com.elbebex.analytics.AnalyticsAgent;
import com.elbebex.scan.WkScanMessager;
import com.elbebex.scan.utils.ScanResultManager;
import com.elbebex.zxing.R;

public class WifiCaptureFragment extends CaptureFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AnalyticsAgent.getInstance().onEvent("wkqrs_atf");
        super.onCreate(savedInstanceState);
        AnalyticsAgent.getInstance().onEvent("wkqrs_atf_f");
    }

    @Override
    public void handleDecodeResult(Result rawResult) {
        // 从该code扫描图片获取二维码信息
        AnalyticsAgent.getInstance().onEvent("wkqrs_desuc");
        String resultString = rawResult.getText();
        Log.e("TTTT", "raw result = " + resultString);
        Log.e("TTTT", "utf result = " + new String(rawResult.getRawBytes()));
        handleBusiness(resultString);
    }

    private void handleBusiness(String rawResult) {
        // Whitespace-only text counts as empty: it shows a toast, records an analytics event and
        // closes without routing.
        if (TextUtils.isEmpty(rawResult.trim())) {
            Toast.makeText(getActivity(), R.string.scan_no_result,
                    Toast.LENGTH_LONG).show();
            AnalyticsAgent.getInstance().onEvent("wkqrs_denull");
            finish();
            return;
        }
        try {
            Activity ctx = getActivity();
            if (ctx == null) {
                finish();
                return;
            }

            Bundle args = getArguments();
            if (args != null) {
                // A positive msgid takes priority over FOR_RESULT; 0, which getInt returns when
                // the key is absent, falls through.
                int msgId = args.getInt("msgid");
                if (msgId > 0) {
                    Bundle data = new Bundle();
                    data.putString("result", rawResult);

                    // Listeners registered for msgId receive the text under the key result.
                    WkScanMessager.sendScanResult(msgId, data);

                    finish();
                    return;
                } else {
                    boolean isForResult = args.getBoolean(ScanResultManager.FOR_RESULT);
                    if (isForResult) {
                        Intent ret = new Intent();
                        // The caller reads the text from the QR_CODE extra with RESULT_OK.
                        ret.putExtra(ScanResultManager.QR_CODE, rawResult);
                        ctx.setResult(Activity.RESULT_OK, ret);
                        finish();
                        return;
                    }
                }
            }
            // Reached when there are no arguments or when neither msgid nor FOR_RESULT applies;
            // doResultMatch finishes the activity itself.
            ScanResultManager.doResultMatch(getActivity(), rawResult);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
