/*
 * A dialog in waitingDialogStyle that shows the dialog_waiting layout with an optional message,
 * which can be given before or after the dialog is created.
 */
package com.melrara.wifimaster.Native.Activity.View.common;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.melrara.wifimaster.R;

public class WaitingDialog extends Dialog {
    private String message;
    private TextView messageView;

    public WaitingDialog(Context context, String message) {
        super(context, R.style.waitingDialogStyle);
        this.message = message;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_waiting);

        messageView = (TextView) findViewById(R.id.waiting_tv);
        // A null message hides the text view entirely.
        if (message == null) {
            messageView.setVisibility(View.GONE);
        } else {
            messageView.setText(message);
        }
    }

    public void setMessage(String message) {
        this.message = message;

        // Before onCreate there is no view yet, so the message is only stored and applied in
        // onCreate.
        if (messageView != null) {
            messageView.setText(this.message);
        }
    }

    @Override
    public void dismiss() {
        // Any Throwable from the framework dismiss is caught and dropped, so callers never see
        // one.
        try {
            super.dismiss();
        } catch (Throwable t) {
        }
    }
}
