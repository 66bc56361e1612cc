/*
 * Routes a pay or login request either to an installed companion app or to fallback flows, and
 * reports results back to the calling package as a WkSDKResp. sendReq stores the request in mReq,
 * and the callback, analytics and dialogs all read it, so sendReq must run before any other path.
 * For pay, a missing or too-old app leads to checkWkAppDownload, which reads a DownloadManager id
 * kept in shared preferences and then installs, waits, fails or asks the user. For login, the app
 * is opened only when its auth activity resolves; otherwise an in-SDK web login activity starts.
 * One broadcast receiver handles both download completion and the app's answer, and onRelease
 * unregisters it.
 */
package com.elbebex.sdk.openapi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.elbebex.auth.model.WkParamsConfig;
import com.elbebex.sdk.apps.AppInstallChecker;
import com.elbebex.sdk.apps.IntentLauncher;
import com.elbebex.sdk.apps.NetworkChecker;
import com.elbebex.sdk.app.H5AuthActivity;
import com.elbebex.sdk.app.SdkAnalytics;
import com.elbebex.sdk.assit.ResourceHelper;
import com.elbebex.sdk.common.Logger;
import com.elbebex.sdk.callback.ResultCallback;
import com.elbebex.sdk.stub.WkSDKReq;
import com.elbebex.sdk.stub.WkSDKResp;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import org.json.JSONObject;

/**
 * Bound to one Activity and the latest request; each sendReq replaces mReq, so a later callback or
 * broadcast reports with the newest request's what and package.
 */
public class WkAPIImpl implements IWkAPI {
	/**
	 * JSON keys written by toJSONString: pay requests use the order keys, every other request uses
	 * scope, app name and icon.
	 */
	private static final String SCOPE = "scope";
	/**
	 * Component that queryService resolves to decide whether login can go through the companion
	 * app.
	 */
	public static final String WK_AUTH_ACTIVITY = "com.elbebex.auth.ui.AuthActivity";
	private static final String APPNAME = "appName";
	private static final String APPICON = "appIcon";
	/**
	 * isWkAppSupportAPI takes the presence of this activity as proof that the installed app
	 * supports pay.
	 */
	private static final String WK_PAY_ACTIVITY = "com.wifipay.sdk.app.WifiPayActivity";
	private static final String OPENID = "openId";
	private static final String SIGN = "sign";
	private static final String GOODSNAME = "goodsName";
	private static final String ORDERAMOUNT = "orderAmount";
	private static final String MERCHANTNO = "merchantNo";
	private static final String MERCHANTORDERNO = "merchantOrderNo";
	private static final String NOTIFYURL = "notifyUrl";
	private static final String EXT = "ext";
	/**
	 * Extra key under which bindServiceInvoked passes the WkParamsConfig.
	 */
	private static final String KEY_PARAMS_CONFIG = "key_params_config";
	/**
	 * Package of the companion app, used for the install check, component lookups and explicit
	 * intents.
	 */
	public static final String WK_PACKAGE_NAME = "com.snda.wifilocating";

	/**
	 * Serves as the Context for every system service, dialog, toast and receiver registration.
	 */
	Activity mContext = null;
	/**
	 * Null until sendReq runs; the callback and the analytics calls read its fields directly.
	 */
	WkSDKParams mReq = null;

	/**
	 * Registered by downloadWkApp, checkWkAppDownload and registerReceiver with different filters;
	 * only onRelease unregisters it.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			Logger.info("get action " + action);
			// installWkApp compares the id carried by this broadcast with the stored id before it
			// installs anything.
			if (action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
				SdkAnalytics.onEventWithParams(SdkAnalytics.PAY_DOWN_FINISH,
						SdkAnalytics.buildParams("param", toJSONString(mReq)));
				installWkApp(intent);
			}
			// Answer from the companion app; handlerResp turns it into a response for the caller.
			if (action.equals("wifi.intent.action.AUTHSDK_MESSAGE")) {
				handlerResp(intent);
			}

		}
	};

	/**
	 * msg fills both mData and mRetMsg, so on the success path from handlerResp the auth code
	 * travels in both; the package and what come from mReq at the moment of the call.
	 */
	ResultCallback mBlCallback = new ResultCallback() {

		@Override
		public void run(int code, String msg, Object obj) {
			WkSDKResp resp = new WkSDKResp(mReq.mWhat);
			resp.mData = msg;
			resp.mRetMsg = msg;
			resp.mRetCode = code;
			WkSDKResp.send(mContext, mReq.mPackageName, resp);
		}

	};

	/**
	 * Only stores the Activity; no receiver is registered until one of the flows needs it.
	 */
	WkAPIImpl(Activity context) {
		mContext = context;
	}

	/**
	 * Chooses the next step from the status of the stored download: success installs, pending or
	 * running waits for the completion broadcast, failure reports 1006 through the callback, and
	 * anything else shows the download dialog.
	 */
	private void checkWkAppDownload() {

		// getDownloadStatus returns -1 when no row matches the stored id, so a first run reaches
		// the final dialog branch.
		int status = getDownloadStatus();
		Logger.info("query download state is " + status);
		if (status == DownloadManager.STATUS_SUCCESSFUL) {
			// 下载成功，执行安装
			Logger.info("download success");
			SdkAnalytics.onEventWithParams(SdkAnalytics.PAY_DOWN_OK,
					SdkAnalytics.buildParams("param", toJSONString(mReq)));
			openCurrentDownload();
		} else if (status == DownloadManager.STATUS_PENDING
				|| status == DownloadManager.STATUS_RUNNING) {
			// 下载进行中
			Logger.info("download is pending");
			SdkAnalytics.onEventWithParams(SdkAnalytics.PAY_DOWN_PDI,
					SdkAnalytics.buildParams("param", toJSONString(mReq)));
			IntentFilter filter = new IntentFilter();
			filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
			// Registering here lets a download enqueued earlier still reach installWkApp when it
			// completes.
			mContext.registerReceiver(mReceiver, filter);
			int id = ResourceHelper.getIdentifier(mContext, "string",
					"auth_file_downloading");
			IntentLauncher.showToast(mContext, mContext.getString(id));
		} else if (status == DownloadManager.STATUS_FAILED) {
			Logger.info("download failed");
			SdkAnalytics.onEventWithParams(SdkAnalytics.PAY_DOWN_ERROR,
					SdkAnalytics.buildParams("param", toJSONString(mReq)));
			// Message and object are null, so the response carries no data.
			mBlCallback.run(1006, null, null);	
		} else {
			// 下载未初始化
			Logger.info("download init");
			SdkAnalytics.onEventWithParams(SdkAnalytics.PAY_DOWN_DIALOG_SHOW,
					SdkAnalytics.buildParams("param", toJSONString(mReq)));
			showAlertDialog();
		}

	}

	/**
	 * The receiver is registered before the enqueue so the completion broadcast can't arrive
	 * unheard; the id returned by enqueue is the only link that getDownloadStatus, installWkApp
	 * and openCurrentDownload use later.
	 */
	final void downloadWkApp() {

		IntentFilter filter = new IntentFilter();
		filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		mContext.registerReceiver(mReceiver, filter);

		int id = ResourceHelper.getIdentifier(mContext, "string",
				"auth_download_running");
		IntentLauncher.showToast(mContext, mContext.getString(id));

		Context context = mContext;
		// Default kept when reading the auth_download_url resource throws; that exception is
		// swallowed.
		String downloadUrl = "https://static.download.example/apk/wifikey-official-release.apk";
		try {

			try {
				int urlId = ResourceHelper.getIdentifier(context, "string",
						"auth_download_url");
				downloadUrl = context.getString(urlId);

			} catch (Exception e) {

			}

			DownloadManager downloadManager = (DownloadManager) context
					.getSystemService(Context.DOWNLOAD_SERVICE);
			DownloadManager.Request request = new DownloadManager.Request(
					Uri.parse(downloadUrl));

			try {
				// The app-specific external Downloads directory is tried first; if it throws, the
				// public Downloads directory is used with the same file name.
				request.setDestinationInExternalFilesDir(context,
						Environment.DIRECTORY_DOWNLOADS,
						"WiFiMasterKey.apk");
			} catch (Exception e) {
				request.setDestinationInExternalPublicDir(
						Environment.DIRECTORY_DOWNLOADS,
						"WiFiMasterKey.apk");
			}
			request.setMimeType("application/vnd.android.package-archive");

			Logger.info("start enqueue");
			long downloadId = downloadManager.enqueue(request);
			SharedPreferences spf = context.getSharedPreferences(
					"wk_sdk_download", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = spf.edit();
			editor.putLong("auth_download", downloadId);
			// commit writes synchronously, so getDownloadId sees the new id at once; a previous id
			// is overwritten.
			editor.commit();
		} catch (Throwable t) {
			// Any failure here, such as an unparsable URL or a refused enqueue, ends in a toast
			// and an analytics event; the callback is not run, so the caller gets no response.
			Logger.error("start download failed" + t.getMessage());
			int failMsgId = ResourceHelper.getIdentifier(context, "string",
					"auth_download_fail");
			// getIdentifier yields 0 for a missing resource, so the toast is skipped rather than
			// calling getString with 0.
			if (failMsgId != 0) {
				IntentLauncher.showToast(context, context.getString(failMsgId));
			}
			SdkAnalytics.onEvent(SdkAnalytics.PAY_DOWN_EXCEPTION);
		}

	}

	/**
	 * Returns 0 when no download has ever been stored.
	 */
	private static long getDownloadId(Context context) {
		SharedPreferences spf = context.getSharedPreferences("wk_sdk_download",
				Context.MODE_PRIVATE);
		return spf.getLong("auth_download", 0);
	}

	/**
	 * The code counts as success only when longer than 10 characters: an 11-character code is sent
	 * with code 1, while a null, empty or 10-character code yields 1001 with no message.
	 */
	@Deprecated
	final void handlerResp(Intent intent) {
		String code = intent.getStringExtra("auth_sdk_code");
		if (!TextUtils.isEmpty(code) && code.length() > 10) {
			mBlCallback.run(1, code, null);
		} else {
			mBlCallback.run(1001, null, null);
		}

	}

	final void installWkApp(Intent intent) {
		// -1 when the broadcast has no id extra.
		long completedId = intent.getLongExtra(
				DownloadManager.EXTRA_DOWNLOAD_ID, -1);

		long downloadId = getDownloadId(mContext);
		int status = getDownloadStatus();
		// Both checks must hold; for example a broadcast for id 42 while 57 is stored sends 1006
		// even if the stored download later succeeds.
		if (downloadId == completedId
				&& status == DownloadManager.STATUS_SUCCESSFUL) {
			openCurrentDownload();
		} else {
			mBlCallback.run(1006, null, null);
		}

	}

	/**
	 * Opens the downloaded file only to prove it still exists and closes the descriptor at once; a
	 * missing file removes the stale entry and starts a fresh download instead of installing.
	 */
	private void openCurrentDownload() {
		try {
			DownloadManager dm = (DownloadManager) mContext
					.getSystemService(Context.DOWNLOAD_SERVICE);
			try {
				ParcelFileDescriptor parcelFile = dm
						.openDownloadedFile(getDownloadId(mContext));

				try {
					parcelFile.close();
				} catch (IOException e) {

				}
			} catch (FileNotFoundException ex) {
				Logger.info("file not found reload");
				int id = ResourceHelper.getIdentifier(mContext, "string",
						"auth_file_notexist");
				IntentLauncher.showToast(mContext, mContext.getString(id));
				dm.remove(getDownloadId(mContext));
				downloadWkApp();
				return;
			}
			
			Logger.info("start install osversion "+Build.VERSION.SDK_INT);
			SdkAnalytics.onEventWithParams(
					SdkAnalytics.PAY_DOWN_FINISH_INSTALL,
					SdkAnalytics.buildParams("param", toJSONString(mReq)));
			Uri apkUri = null;
			// Below API 24 a file URI built from the local path is used; from 24 on the
			// DownloadManager content URI is used, and the read-permission flag lets the installer
			// open it.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
				File apkFile = queryDownloadedApk();
				// No successful row found: returns without toast or callback.
				if(apkFile == null)
					return;
				apkUri = Uri.fromFile(apkFile);
			} else {
				apkUri = dm.getUriForDownloadedFile(getDownloadId(mContext));
			}
			
			
			
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(apkUri,
					"application/vnd.android.package-archive");
			intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
					| Intent.FLAG_ACTIVITY_NEW_TASK);
			IntentLauncher.startActivity(mContext, intent);
		} catch (Exception e) {
			// Any exception, including a missing installer activity, ends in an optional toast and
			// an analytics event; the callback is not run.
			int id = ResourceHelper.getIdentifier(mContext, "string",
					"auth_install_fail");
			Logger.info("start install failed " +e.getMessage()+ e.getStackTrace() +"show msg "+ id);
			if (id != 0) {
				IntentLauncher
						.showToast(mContext, mContext.getString(id));
			}
			SdkAnalytics.onEventWithParams(
					SdkAnalytics.PAY_INSTALL_EXCEPTION,
					SdkAnalytics.buildParams("param", toJSONString(mReq)));
		}
	}

	/**
	 * The answer receiver is registered before the request is sent, so a quick reply reaches
	 * handlerResp; mParams carries the request as JSON.
	 */
	private void openWkApp() {
		registerReceiver();
		mReq.mParams = toJSONString(mReq);
		WkSDKReq.sendChina(mContext, mReq);
	}

	/**
	 * Returns the local file of the stored download only when its status is successful and its
	 * local URI is not empty; otherwise null.
	 */
	private File queryDownloadedApk() {
		File target = null;
		DownloadManager dManager = (DownloadManager) mContext
				.getSystemService(Context.DOWNLOAD_SERVICE);
		DownloadManager.Query dmQuery = new DownloadManager.Query();
		long downloadId = getDownloadId(mContext);
		if (downloadId != -1) {
			dmQuery.setFilterById(downloadId);
			dmQuery.setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL);
			Cursor cur = dManager.query(dmQuery);
			if (cur != null) {
				if (cur.moveToFirst()) {
					String uriString = cur.getString(cur
							.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
					if (!TextUtils.isEmpty(uriString)) {
						target = new File(Uri.parse(uriString).getPath());
					}
				}
				cur.close();
			}
		}
		return target;
	}

	@Deprecated
	private boolean queryService() {
		PackageManager packageManager = mContext.getPackageManager();
		Intent it = new Intent();
		it.setComponent(new ComponentName(WK_PACKAGE_NAME, WK_AUTH_ACTIVITY));
		List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(
				it, PackageManager.GET_INTENT_FILTERS);

		if (resolveInfos.size() > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Reads the status of the first row for the stored id, or -1 when the cursor is null or empty;
	 * the finally block closes the cursor even on the early return.
	 */
	private synchronized int getDownloadStatus() {
		DownloadManager downloadManager = (DownloadManager) mContext
				.getSystemService(Context.DOWNLOAD_SERVICE);

		DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterById(getDownloadId(mContext));
		Cursor c = downloadManager.query(query);
		if (c != null) {
			try {
				if (c.moveToFirst()) {
					return c.getInt(c
							.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
				}
			} finally {
				c.close();
			}
		}
		return -1;
	}

	@Override
	public void handleIntent(Intent data, IWkAPIEventHandler handler) {
		WkSDKResp resp = WkSDKResp.decode(data);
		handler.onResp(resp);
	}

	@Override
	public boolean isWkAppInstalled() {
		return AppInstallChecker.isAppInstalled(mContext,
				WK_PACKAGE_NAME);
	}

	/**
	 * deprecated
	 */
	@Deprecated
	private void bindServiceInvoked() {
		// Starts the companion app's main auth action with a WkParamsConfig built from the current
		// request, after registering for its answer.
		registerReceiver();
		Intent it = new Intent("wifi.intent.action.AUTH_MAIN");
		it.setPackage(WK_PACKAGE_NAME);
		it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		WkParamsConfig t = new WkParamsConfig(mReq.mAppId, mReq.mScope,
				mReq.mAppName, mReq.mAppIcon);
		it.putExtra(KEY_PARAMS_CONFIG, t);
		IntentLauncher.startActivity(mContext, it);
	}

	@Deprecated
	private void registerReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("wifi.intent.action.AUTHSDK_MESSAGE");
		// Only apps signed like this one hold the permission, so no other app can send an answer.
		mContext.registerReceiver(mReceiver, filter,
				mContext.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
	}

	@Override
	public boolean isWkAppSupportAPI() {
		boolean isSupport = false;
		PackageManager packageManager = mContext.getPackageManager();
		Intent it = new Intent();
		it.setComponent(new ComponentName(WK_PACKAGE_NAME, WK_PAY_ACTIVITY));
		List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(
				it, PackageManager.GET_INTENT_FILTERS);

		if (resolveInfos.size() > 0) {
			isSupport = true;
		}
		return isSupport;
	}

	@Override
	public void onRelease() {
		try {
			mContext.unregisterReceiver(mReceiver);
		} catch (Exception e) {
			Logger.exception(e);
		}
	}

	@Override
	public void sendReq(WkSDKParams params) {
		mReq = params;
		String s = toJSONString(mReq);
		Logger.info("sendReq  " + s);

		if ("pay".equals(mReq.mWhat)) {
			Logger.info("send req what is pay");
			SdkAnalytics.onEventWithParams(SdkAnalytics.PAY_START,
					SdkAnalytics.buildParams("param", s));
			if (!isWkAppInstalled()) {
				// not installed
				Logger.info("wk is not installed");
				SdkAnalytics.onEventWithParams(SdkAnalytics.PAY_NOTIFY,
						SdkAnalytics.buildParams("param", s));
				checkWkAppDownload();
				return;
			} else if (!isWkAppSupportAPI()) {
				Logger.info("wk is low version");
				SdkAnalytics.onEventWithParams(SdkAnalytics.PAY_LOAD, SdkAnalytics.buildParams("param", s));
				checkWkAppDownload();
				return;
			} else {
				Logger.info("wk is valid");
				SdkAnalytics.onEventWithParams(SdkAnalytics.PAY_NORMAL, SdkAnalytics.buildParams("param", s));
				openWkApp();
				return;
			}

		} else {

			SdkAnalytics.onEvent(SdkAnalytics.AUTH_START);

			if (!isWkAppInstalled()) {
				SdkAnalytics.onEvent(SdkAnalytics.AUTH_START_NO);
				startLoginInternal();
			} else if (!queryService()) {
				SdkAnalytics.onEvent(SdkAnalytics.AUTH_LOGIN);
				startLoginInternal();
			} else {
				SdkAnalytics.onEvent(SdkAnalytics.AUTH_START_INSTALL);
				openWkApp();

			}
		}

	}

	/**
	 * Hands what, appid, pkg and the JSON params to H5AuthActivity; the new-task flag lets it
	 * start from any Context.
	 */
	private void startLoginInternal() {
		mReq.mParams = toJSONString(mReq);
		Intent intent = new Intent(mContext, H5AuthActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("what", mReq.mWhat);
		intent.putExtra("appid", mReq.mAppId);
		intent.putExtra("pkg", mReq.mPackageName);
		intent.putExtra("param", mReq.mParams);
		IntentLauncher.startActivity(mContext, intent);
	}

	/**
	 * Message and button text depend on mWhat and on whether the companion app is installed; the
	 * title is always auth_alert_title.
	 */
	private void showAlertDialog() {
		int titleId = ResourceHelper.getIdentifier(mContext, "string",
				"auth_alert_title");

		int msgId = 0;
		int itemId = 0;
		if ("login".equals(mReq.mWhat)) {
			if (!isWkAppInstalled()) {
				// not installed
				msgId = ResourceHelper.getIdentifier(mContext, "string",
						"auth_alert_uninstalled");
				itemId = ResourceHelper.getIdentifier(mContext, "string",
						"auth_pay_posbtn");
			} else {
				// has installed
				msgId = ResourceHelper.getIdentifier(mContext, "string",
						"auth_alert_msgs");
				itemId = ResourceHelper.getIdentifier(mContext, "string",
						"auth_alert_posbtn");
			}
		} else {
			itemId = ResourceHelper.getIdentifier(mContext, "string",
					"auth_pay_posbtn");
			if (isWkAppInstalled()) {
				msgId = ResourceHelper.getIdentifier(mContext, "string",
						"auth_pay_installed");
			} else {
				msgId = ResourceHelper.getIdentifier(mContext, "string",
						"auth_pay_uninstalled");
			}
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(mContext.getString(titleId));
		builder.setMessage(mContext.getString(msgId));
		builder.setPositiveButton(mContext.getString(itemId),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						SdkAnalytics
								.onEventWithParams(
										isWkAppInstalled() ? SdkAnalytics.PAY_DOWN_CLICK_INSTALLED
												: SdkAnalytics.PAY_DOWN_CLICK_INSTALL,
										SdkAnalytics.buildParams("param",
												toJSONString(mReq)));
						// When connected, a mobile network shows the data-cost prompt, whose
						// continue button downloads, and Wi-Fi downloads at once; any other
						// network type does neither. Offline sends 1006.
						if (NetworkChecker.isConnected(mContext)) {
							NetworkInfo activeNetwork = ((ConnectivityManager) mContext
									.getSystemService(Context.CONNECTIVITY_SERVICE))
									.getActiveNetworkInfo();
							if (activeNetwork != null
									&& ((ConnectivityManager.TYPE_MOBILE == activeNetwork
											.getType()))) {
								showWarmPrompt();
							}
							activeNetwork = ((ConnectivityManager) mContext
									.getSystemService(Context.CONNECTIVITY_SERVICE))
									.getActiveNetworkInfo();
							if (activeNetwork != null
									&& ((ConnectivityManager.TYPE_WIFI == activeNetwork
											.getType()))) {
								downloadWkApp();
							}

						} else {
							mBlCallback.run(1006, null, null);
						}
					}
				});

		// Cancelling only records analytics; no response is sent to the caller.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				SdkAnalytics.onEventWithParams(
						SdkAnalytics.PAY_DOWN_CLICK_CANCEL,
						SdkAnalytics.buildParams("param", toJSONString(mReq)));
			}
		});

		builder.show();
	}

	/**
	 * The negative button shows the auth_ssl_continue text and downloads after rechecking
	 * connectivity, sending 1006 when offline; the positive button shows auth_ssl_cancel and only
	 * dismisses.
	 */
	final void showWarmPrompt() {
		int titleId = ResourceHelper.getIdentifier(mContext, "string",
				"auth_alert_title");

		int msgId = ResourceHelper.getIdentifier(mContext, "string",
				"auth_download_network");
		int cancelId = ResourceHelper.getIdentifier(mContext, "string",
				"auth_ssl_continue");
		int itemId = ResourceHelper.getIdentifier(mContext, "string",
				"auth_ssl_cancel");

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(mContext.getString(titleId));
		builder.setMessage(mContext.getString(msgId));
		builder.setNegativeButton(mContext.getString(cancelId),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						if (NetworkChecker.isConnected(mContext)) {
							downloadWkApp();
						} else {
							mBlCallback.run(1006, null, null);
						}
					}
				});
		builder.setPositiveButton(mContext.getString(itemId),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		builder.show();
	}

	/**
	 * Any exception, including a null params, is swallowed and yields an empty string. Android's
	 * JSONObject.put removes a key whose value is null, so unset fields are left out: a pay
	 * request with only mAppName set gives {"appName":...}.
	 */
	static String toJSONString(WkSDKParams params) {
		try {
			JSONObject obj = new JSONObject();
			if ("pay".equals(params.mWhat)) {
				obj.put(APPNAME, params.mAppName);
				obj.put(OPENID, params.mOpenId);
				obj.put(SIGN, params.mSign);
				obj.put(GOODSNAME, params.mGoodsName);
				obj.put(ORDERAMOUNT, params.mOrderAmount);
				obj.put(MERCHANTNO, params.mMerchantNo);
				obj.put(MERCHANTORDERNO, params.mMerchantOrderNo);
				obj.put(NOTIFYURL, params.mNotifyUrl);
				obj.put(EXT, params.mExt);
			} else {
				obj.put(SCOPE, params.mScope);
				obj.put(APPNAME, params.mAppName);
				obj.put(APPICON, params.mAppIcon);
			}

			return obj.toString();

		} catch (Exception e) {

		}
		return "";
	}

}
