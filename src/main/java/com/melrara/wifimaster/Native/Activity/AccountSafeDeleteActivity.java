/*
 * Lets a signed-in user ask the server to delete their account, then sends them to the login
 * screen. The activity starts with the apply fragment, whose button calls the activity's onClick,
 * which runs submitDelete. submitDelete shows a waiting dialog and runs deleteAccount (checks plus
 * a signed HTTP post) on a background thread. The handler then brings the DeleteResult back to the
 * main thread, which shows the succeed fragment, the failed fragment or a toast. After a success,
 * accountDeleted makes the toolbar back button, the system back key and the exit button all lead
 * to login.
 */
package com.melrara.wifimaster.Native.Activity;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bluefay.log.Logger;
import com.bluefay.core.HttpUtils;
import com.bluefay.msg.MsgApplication;
import com.elbebex.core.WkApplication;
import com.melrara.wifimaster.Base.AppConstants;
import com.melrara.wifimaster.Base.BaseActivity;
import com.melrara.wifimaster.Native.Activity.View.common.WaitingDialog;
import com.melrara.wifimaster.Native.account.AccountManager;
import com.melrara.wifimaster.Native.data.api.DataInterface;
import com.melrara.wifimaster.R;
import com.melrara.wifimaster.util.AppUtils;
import com.melrara.wifimaster.util.ThreadUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 删除账号
 */

public class AccountSafeDeleteActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Created in onCreate on the main thread, so runnables posted to it from the background job
     * run on the UI thread, where fragments and toasts may be touched.
     */
    private Handler handler;

    // 账号是否被删除, 删除后back和exit都会进入登录界面
    private boolean accountDeleted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_acount_safe_delete);

        // 标题栏
        LinearLayout linearBack = (LinearLayout) findViewById(R.id.layout_toolbar_back);
        linearBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before deletion this only closes the screen. Afterwards the account is gone, so
                // the user is sent to login instead.
                if (!accountDeleted) {
                    AccountSafeDeleteActivity.this.finish();
                } else {
                    returnToLogin();
                }
            }
        });
        ((TextView) findViewById(R.id.txt_toolbar_title)).setText(R.string.account_safe_delete_account_title);

        // default fragment
        FragmentApply applyFragment = new FragmentApply();
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // The three fragments are static nested classes with no-argument constructors, so the
        // framework can re-create them by class after a configuration change.
        fragmentTransaction.replace(R.id.fragment, applyFragment, "apply");
        fragmentTransaction.commit();


        handler = new Handler();
    }

    @Override
    public void onClick(View v) {
        // The activity is the click listener that FragmentApply and FragmentSucceed attach to
        // their buttons in onActivityCreated: btn_apply comes from the first, btn_exit from the
        // second.
        if (v.getId() == R.id.btn_apply) {
            submitDelete();
        } else if (v.getId() == R.id.btn_exit) {
            returnToLogin();
        }
    }

    @Override
    public void onBackPressed() {
        // super runs first and closes the screen as usual. When the account is already deleted,
        // login is then opened with a cleared task.
        super.onBackPressed();
        if (accountDeleted) {
            returnToLogin();
        }
    }

    // 提交删除账号数据
    private void submitDelete() {
        // The dialog is dismissed after whichever result branch runs below; a destroyed screen
        // took its window along.
        final WaitingDialog dialog = new WaitingDialog(this, "正在提交");
        dialog.show();

        // deleteAccount blocks on the HTTP post, so it runs off the UI thread. Only the handler's
        // runnable touches views.
        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                final DeleteResult result = deleteAccount();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A destroyed screen (rotated or closed) has no window left to update.
                        if (isDestroyed()) {
                            return;
                        }
                        // Branches are checked in order: success; network failure; server failType
                        // 2; everything else. For example, the reply
                        // {"retCd":"-1","success":false,"failType":2} parses to STATUS_DHID with
                        // failType 2 and shows the failed page. A missing dhid or a parse error
                        // leaves failType at 0 and shows the system-error toast.
                        if (result.status == DeleteResult.STATUS_SUCCEED) {

                            accountDeleted = true;
                            FragmentSucceed successFragment = new FragmentSucceed();
                            FragmentManager fragmentManager = getFragmentManager();
                            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                            // add keeps the apply fragment in the container underneath the success
                            // page. The failure branch uses replace instead.
                            fragmentTransaction.add(R.id.fragment, successFragment, "succeed");
                            // The user may have left the app meanwhile: the page shows on return.
                            fragmentTransaction.commitAllowingStateLoss();

                        } else if (result.status == DeleteResult.STATUS_NETWORK_EXCEPTION) {
                            Toast.makeText(AccountSafeDeleteActivity.this, R.string.network_error_retry_later, Toast.LENGTH_LONG).show();
                        } else if (result.failType == 2) {
                            FragmentFailed failedFragment = new FragmentFailed();
                            FragmentManager fragmentManager = getFragmentManager();
                            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                            // replace removes the apply fragment, so no apply button remains on
                            // the screen after this failure.
                            fragmentTransaction.replace(R.id.fragment, failedFragment, "failed");
                            fragmentTransaction.commitAllowingStateLoss();
                        } else {
                            Toast.makeText(AccountSafeDeleteActivity.this, R.string.system_error_retry_later, Toast.LENGTH_LONG).show();
                        }
                        dialog.dismiss();
                    }
                });
            }
        });
    }

    private void returnToLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        // NEW_TASK together with CLEAR_TASK empties the whole back stack, so back from login
        // cannot reach any screen of the deleted account.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        // Swaps the default transition for a fade. It takes effect because it is called right
        // after startActivity.
        this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    /**
     * status starts as STATUS_SUCCEED, so every failing path in deleteAccount sets it explicitly
     * before returning.
     */
    public static class DeleteResult {
        private static final int STATUS_SUCCEED = 1;
        private static final int STATUS_DHID = 0;
        private static final int STATUS_NETWORK_EXCEPTION = 10;
        private static final int STATUS_JSON_EXCEPTION = 30;

        private int status = STATUS_SUCCEED;
        private int failType;
        private String retMsg;

        /**
         * Throws JSONException when the text is not a JSON object. Missing keys fall back to the
         * org.json opt defaults: "" for strings, false for booleans and 0 for ints.
         */
        public static DeleteResult parse(String json) throws JSONException {

            DeleteResult result = new DeleteResult();

            final JSONObject object = new JSONObject(json);

            String retCd = object.optString("retCd");
            boolean success = object.optBoolean("success");
            // Success needs both retCd equal to the string "0" and success true. Any other reply
            // maps to STATUS_DHID, the same code used when no dhid exists. For example, retCd "0"
            // with success false still yields 0.
            result.status = ((TextUtils.equals("0", retCd) && success) ? STATUS_SUCCEED : STATUS_DHID);

            result.failType = object.optInt("failType");

            result.retMsg = object.optString("retMsg");

            return result;
        }
    }

    /**
     * Checks run in order: dhid present, network connected, then the post. Each failed check
     * returns early with its own status, so no request is sent.
     */
    private DeleteResult deleteAccount() {

        DeleteResult result = new DeleteResult();

        if (!WkApplication.getServer().hasDHID()) {
            result.status = DeleteResult.STATUS_DHID;
            return result;
        }

        if (!AppUtils.isNetworkConnected(MsgApplication.getAppContext())) {
            result.status = DeleteResult.STATUS_NETWORK_EXCEPTION;
            return result;
        }

        HashMap<String, String> params = WkApplication.getServer().getPublicParams();
        // The signed map returned by signParams replaces the unsigned one and is what gets posted.
        params = WkApplication.getServer().signParams("01800305", params);

        String json = HttpUtils.post(AppConstants.API_URL, params);

        // A null or empty reply is treated like a network failure, not a parse error.
        if (json == null || json.length() == 0) {
            result.status = DeleteResult.STATUS_NETWORK_EXCEPTION;
            return result;
        }

        Logger.debug("JSON:" + json);

        try {
            // On JSONException, parse never returns, so result stays the fresh object built above.
            // Its status becomes STATUS_JSON_EXCEPTION and its failType stays 0.
            result = DeleteResult.parse(json);
        } catch (JSONException e) {
            Logger.error(e);
            result.status = DeleteResult.STATUS_JSON_EXCEPTION;
        }

        // These steps run here on the background thread, before the UI sees the result. By the
        // time the succeed fragment appears, the local data has been reloaded and the user is
        // already logged out.
        if (result.status == DeleteResult.STATUS_SUCCEED) {
            // 运行数据更新到最新
            DataInterface.getInstance(this).reload();

            // 退出登录
            AccountManager.getInstance().logout(this);
            AppUtils.sendAction(AccountSafeDeleteActivity.this, AppConstants.EVENT_LOGOUT);
        }

        return result;
    }


    /**
     * btn_exit is found in onViewCreated and wired in onActivityCreated, once both the view and
     * the host exist. If the host were not a click listener, the button would do nothing.
     */
    public static class FragmentSucceed extends Fragment {

        private Button exitButton;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_account_safe_delete_succeed, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            exitButton = (Button) view.findViewById(R.id.btn_exit);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            Activity activity = getActivity();
            if (activity instanceof View.OnClickListener) {
                exitButton.setOnClickListener((View.OnClickListener) activity);
            }
        }
    }

    /**
     * Shows a fixed failure layout; no buttons are wired.
     */
    public static class FragmentFailed extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_account_safe_delete_failed, container, false);
        }

    }

    /**
     * Wires btn_apply to the host activity the same way FragmentSucceed wires btn_exit.
     */
    public static class FragmentApply extends Fragment {

        private Button applyButton;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_account_safe_delete_apply, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            applyButton = (Button) view.findViewById(R.id.btn_apply);
        }


        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            Activity activity = getActivity();
            if (activity instanceof View.OnClickListener) {
                applyButton.setOnClickListener((View.OnClickListener) activity);
            }
        }
    }

}
