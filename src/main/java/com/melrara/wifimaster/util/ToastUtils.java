/*
 * Shows app-styled toasts and keeps dialogs from showing on finishing activities. Every showToast
 * overload ends in the three-argument one. It posts to the main looper, cancels the previous toast
 * held in a static field, and shows a new CustomToast built from the view_toast_util layout. The
 * dialog helpers walk the context's wrapper chain to find the owning Activity before calling show.
 */
package com.melrara.wifimaster.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.elbebex.core.WkApplication;
import com.melrara.wifimaster.R;

public class ToastUtils {

    /**
     * Only the latest toast is kept, so each new one replaces the last one instead of queuing
     * behind it.
     */
    private static Toast toast = null;

    private static Handler toastHandler;

    public static void showToast(String text) {
        showToast(WkApplication.getAppContext(), text);
    }

    public static void showToast(Context context, int resid) {
        String text = context.getResources().getString(resid);
        showToast(context, text, Toast.LENGTH_SHORT);
    }

    public static void showToast(final Context context, final String text) {
        showToast(context, text, Toast.LENGTH_SHORT);
    }

    public static void showToast(final Context context, final String text ,final int duration) {
        if (toastHandler == null) {
            toastHandler = new Handler(Looper.getMainLooper());
        }
        toastHandler.post(new Runnable() {
            @Override
            public void run() {
                // Any failure while inflating or showing is swallowed, so a toast that cannot be
                // built is silently dropped.
                try {
                    if (toast != null) {
                        toast.cancel();
                    }

                    toast = new CustomToast(context);
                    View contentView = LayoutInflater.from(context).inflate(R.layout.view_toast_util, null);

                    toast.setView(contentView);
                    toast.setText(text);
                    toast.setDuration(duration);
                    toast.show();
                } catch (Exception ex) {
                }
            }
        });
    }

    private static class CustomToast extends Toast {
        private TextView textView;

        public CustomToast(Context context) {
            super(context);
        }

        @Override
        public void setView(View view) {
            super.setView(view);
            // Keeps the layout root only when it is itself a TextView; setText then writes into
            // it, and otherwise falls back to Toast's own setText.
            if (view instanceof TextView) {
                textView = (TextView) view;
            }
        }

        @Override
        public void setText(CharSequence s) {
            if (textView != null) {
                textView.setText(s);
            } else {
                super.setText(s);
            }
        }
    }

    /**
     * 仅在所属Activity未结束时显示对话框
     */
    public static boolean showDialogIfActive(Dialog dialog) {
        if (isDialogActive(dialog)) {
            dialog.show();
            return true;
        }
        return false;
    }

    public static boolean isDialogActive(Dialog dialog) {
        return isContextAlive(dialog.getContext());
    }

    public static boolean isContextAlive(Context context) {
        Activity activity = getActivity(context);
        // A context that is not backed by an Activity counts as not alive.
        return activity != null ? !activity.isFinishing() : false;
    }

    public static Activity getActivity(Context context) {
        // Unwraps ContextWrapper layers until an Activity appears, so a ContextThemeWrapper around
        // an Activity resolves in one step; a context that is not a wrapper yields null.
        if (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            } else {
                return getActivity(((ContextWrapper) context).getBaseContext());
            }
        }
        return null;
    }
}
