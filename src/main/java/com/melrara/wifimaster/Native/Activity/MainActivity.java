/*
 * Runs the home screen: it installs one content fragment, can jump its pager to a page index
 * passed in the intent, listens for status and session broadcasts, uploads a stored push id and
 * starts an upgrade check. When both the account profile and the local store report host type 0, a
 * role dialog opens. Its choice (index 0 or 1) is sent to the account as role 1 or 2 and written
 * to the store. The receiver, the dialogs and the main-thread handler all live as long as the
 * activity: onDestroy dismisses the dialogs, empties the handler's queue and unregisters the
 * receiver unless a session event already did. Leaving by back takes two presses within 1.5
 * seconds.
 */
package com.melrara.wifimaster.Native.Activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.elbebex.analytics.AnalyticsAgent;
import com.elbebex.analytics.crash.FetchParamsUtils;
import com.elbebex.upgrade.UpgradeAgent;
import com.melrara.wifimaster.Base.AppConstants;
import com.melrara.wifimaster.Base.BaseCompatActivity;
import com.melrara.wifimaster.Native.Activity.View.MainPage.FragmentContent;
import com.melrara.wifimaster.Native.Activity.View.common.WaitingDialog;
import com.melrara.wifimaster.Native.Struct.UserProfile;
import com.melrara.wifimaster.Native.account.AccountManager;
import com.melrara.wifimaster.Native.data.api.DataInterface;
import com.melrara.wifimaster.Native.data.storage.cache.StoreProvider;
import com.melrara.wifimaster.R;
import com.melrara.wifimaster.util.AppUtils;
import com.melrara.wifimaster.util.ThreadUtils;
import com.melrara.wifimaster.util.ToastUtils;

public class MainActivity extends BaseCompatActivity {
	private String logTag = "MainActivity";
	private RoleSelectDialog roleDialog;
	private WaitingDialog loadingDialog;
	/**
	 * Set by the first back press and reset by a handler task 1500 ms later; a second press while
	 * it is true lets the activity exit.
	 */
	private boolean exitPending = false;
	/**
	 * Created during construction on the main thread, so every posted task runs there; onDestroy
	 * removes all of its pending tasks.
	 */
	private Handler handler = new Handler();
	private FragmentContent contentFragment = null;
	/**
	 * Optional pager index carried as a string in the launch intent, parsed with Integer.parseInt
	 * when used.
	 */
	private String pageIndex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		pageIndex = getIntent().getStringExtra(AppConstants.EXTRA_PAGE_INDEX);

		IntentFilter filter = new IntentFilter(AppConstants.ACTION_UPDATE_STATUS);
		filter.addAction(AppConstants.ACTION_STATE_CHANGED);
		filter.addAction(AppConstants.ACTION_KICKED_OFFLINE);
		filter.addAction(AppConstants.ACTION_LOGIN_EXPIRED);
		filter.addAction(AppConstants.EVENT_LOGOUT);
		// Unregistered either by the receiver itself on a kick or an expiry, or by onDestroy;
		// receiverUnregistered keeps the two from both running, since Android throws
		// IllegalArgumentException for a receiver that is not registered.
		registerReceiver(statusReceiver, filter);

		showContentFragment();
		if (pageIndex != null) {
			// The fragment transaction committed just above is asynchronous, so the pager is
			// selected 100 ms later, once the fragment has had time to create it; false switches
			// without a smooth scroll.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					contentFragment.getViewPager().setCurrentItem(Integer.parseInt(pageIndex), false);
				}
			}, 100);
		}

		// Given the application context, so the background task holds no reference to this
		// activity.
		registerPush(getApplicationContext());

		UserProfile userInfo = AccountManager.getInstance().getUserInfo();
		// Role selection is offered only when neither the server profile nor the local store has a
		// role yet; posting to the decor view delays the dialog until the view is attached.
		if (userInfo != null && userInfo.hostType == 0 && getHostType() == 0) {
			getWindow().getDecorView().post(new Runnable() {
				@Override
				public void run() {
					showRoleSelect();
				}
			});
		}
		// A nonzero role from the profile is copied into the local store, but only when the store
		// has none, so an existing local value is kept.
		if (userInfo != null && userInfo.hostType != 0) {
			applyHostType(userInfo.hostType);
		}

		checkUpgrade();
	}

	private void applyHostType(final int channel) {
		ThreadUtils.execute(new Runnable() {
			@Override
			public void run() {
				// The check and the write both run on the worker thread.
				if (getHostType() == 0) {
					saveHostType(channel);
				}
			}
		});
	}

	/**
	 * A missing or empty stored value counts as 0, meaning no role; otherwise the string is
	 * parsed, so "2" gives 2.
	 */
	private int getHostType() {
		String hostType = (String) StoreProvider.getStore(getApplicationContext()).get("hostType");
		if (TextUtils.isEmpty(hostType)) {
			return 0;
		}
		return Integer.parseInt(hostType);
	}

	private void saveHostType(int hostType) {
		// Stored as a string, which is the form getHostType parses back.
		StoreProvider.getStore(getApplicationContext()).put("hostType", String.valueOf(hostType));
	}

	private void registerPush(final Context context) {
		ThreadUtils.execute(new Runnable() {
			@Override
			public void run() {
				String pushId = (String) StoreProvider.getStore(context).get("pushId");
				// Only a non-empty stored push id is uploaded.
				if (!TextUtils.isEmpty(pushId)) {
					DataInterface.getInstance(context).updatePushId(pushId);
				}
			}
		});
	}

	private void checkUpgrade() {
		// Posted so the upgrade check runs after onCreate returns.
		getWindow().getDecorView().post(new Runnable() {
			@Override
			public void run() {
				UpgradeAgent.getInstance(MainActivity.this).update(true, false);
			}
		});
	}


	/**
	 * True once the receiver has unregistered itself, so onDestroy does not unregister it a second
	 * time.
	 */
	private boolean receiverUnregistered = false;
	private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equalsIgnoreCase(AppConstants.ACTION_UPDATE_STATUS)) {
				// The error code defaults to 0 when the extra is absent; going through the handler
				// means the update is dropped if onDestroy has already emptied the queue.
				final int errorCode = intent.getIntExtra(AppConstants.EXTRA_STATUS, 0);
				handler.post(new Runnable() {

					@Override
					public void run() {
						contentFragment.updateStatus(errorCode);
					}
				});
			}

			else if (action.equalsIgnoreCase(AppConstants.ACTION_STATE_CHANGED)) {
				// registered, but nothing to do here
			}
			else if (action.equalsIgnoreCase(AppConstants.ACTION_KICKED_OFFLINE)) {
				// Unregistering first stops any later broadcast from reaching this finishing
				// activity.
				unregisterReceiver(statusReceiver);
				receiverUnregistered = true;

				handler.post(new Runnable() {
					@Override
					public void run() {

						Intent intent = new Intent();
						intent.setClass(MainActivity.this, LoginActivity.class);
						// NEW_TASK with CLEAR_TASK empties the task, so login becomes the only
						// activity and back cannot return here.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        Toast.makeText(MainActivity.this, "您的帐号已在另一台设备登录", Toast.LENGTH_LONG).show();
						startActivity(intent);
						finish();
					}
				});

			}
			else if (action.equalsIgnoreCase(AppConstants.ACTION_LOGIN_EXPIRED)) {

				unregisterReceiver(statusReceiver);
				receiverUnregistered = true;
				ToastUtils.showToast("登录状态已过期，请重新登录");

				// Unlike the kicked case, this reuses the intent parameter and starts login right
				// away inside onReceive instead of posting it.
				intent = new Intent();
				intent.setClass(MainActivity.this, LoginActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
				finish();
			}
			else if (action.equalsIgnoreCase(AppConstants.EVENT_LOGOUT)) {
				// The account was logged out (deleted) on another screen, which then opens the
				// login screen itself: the home screen only closes.
				finish();
			}
		}
	};

	@Override
	protected void onDestroy() {
        // Both dialogs are dismissed so no dialog window stays attached to the destroyed activity.
        if (roleDialog != null)
            roleDialog.dismiss();
		if (loadingDialog != null)
			loadingDialog.dismiss();
		UpgradeAgent.getInstance(this).destory();
		// Drops every pending task: the delayed page jump, the exit-flag reset, status updates and
		// a posted login start.
		handler.removeCallbacksAndMessages(null);
		if (!receiverUnregistered) {
			unregisterReceiver(statusReceiver);
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The refresh runs off the main thread; its callback posts the profile's unread-message
		// count to the fragment through the handler.
		ThreadUtils.runInBackground(new Runnable() {
			public void run() {
				AccountManager.getInstance().refreshUserInfo(MainActivity.this, new AccountManager.Callback() {
					@Override
					public void onDone() {
						handler.post(new Runnable() {
							@Override
							public void run() {
								// 刷新用户信息
								contentFragment.updateStatus(AccountManager.getInstance().getUserInfo().msgUnreadCount);
							}
						});
					}
				});
			}
		});

		FetchParamsUtils.testSoInterface();
	}

	/** Show main fragment */
	private void showContentFragment() {
		// The fragment is created once and reused; replace swaps out whatever the container holds.
		if (contentFragment == null) {
			contentFragment = new FragmentContent();
		}

		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.replace(R.id.fragment_content, contentFragment);
		ft.commit();
	}

	@Override
	public void onBackPressed() {
		// Back is ignored while the role dialog is showing.
		if (roleDialog != null && roleDialog.isShowing())
			return;
		if (confirmExit())
			return;
		// The exit broadcast goes out before super.onBackPressed finishes the activity, and the
		// analytics event is sent after.
		AppUtils.sendAction(this, AppConstants.ACTION_APP_EXIT);
		super.onBackPressed();

        AnalyticsAgent.getInstance().onEvent("appExit");
	}

	/** 二次返回退出 */
	private boolean confirmExit() {
		// Returns true on a first press, which consumes it. Example: a press at 0 s shows the
		// toast, and a second press at 1.0 s returns false and exits; a second press at 2.0 s
		// comes after the reset, so it only shows the toast again.
		if (!exitPending) {
			exitPending = true;
			Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					exitPending = false;
				}
			}, 1500);

			return true;
		}
		return false;
	}

	public void showLoading(String msg) {
		// The dialog is built once with the first message; later calls reuse it and do not pass
		// their message.
		if (loadingDialog == null)
			loadingDialog = new WaitingDialog(this, msg);
		if (!loadingDialog.isShowing()) {
			loadingDialog.show();
		}
	}

	public void hideLoading() {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}

	public void showRoleSelect() {
		// The dialog is created once, but the listener is set again on every call.
		if (roleDialog == null)
			roleDialog = new RoleSelectDialog(this);
		roleDialog.setListener(new RoleSelectListener() {
			@Override
			public void onRoleSelected(int role) {
				// 选角色安装统计
				AnalyticsAgent.getInstance().onEvent("roleSelect");
				// Shifts the dialog index 0 or 1 to role 1 or 2, keeping 0 free for "no role"; for
				// example, commercial (1) submits 2.
				submitRole(role + 1);
			}
		});
		roleDialog.show();
	}

	private void submitRole(final int role) {
		// Role 0 is rejected, because getHostType reads 0 as "no role".
		if (role == 0) {
			ToastUtils.showToast(this, "没有选择用户类型信息");
			return;
		}
		showLoading("正在设置");

		ThreadUtils.execute(new Runnable() {
			@Override
			public void run() {
				// The server update runs on a worker thread, and the role is stored locally only
				// when it succeeds, so a failure leaves the local value at 0.
				final boolean success = AccountManager.getInstance().updateUserInfo(getApplicationContext(), null, null, null,
						String.valueOf(role));
				if (success) {
					saveHostType(role);
				}

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Skipped when the activity is already finishing by the time the worker
						// returns.
						if (!isFinishing()) {
							hideLoading();
							// On success the dialog closes; on failure it stays open, so the user
							// can press OK again.
							if (success) {
								if (roleDialog != null) {
									roleDialog.dismiss();
								}
							} else {
								ToastUtils.showToast(MainActivity.this, "上传用户类型信息失败");
							}
						}
					}
				});

			}
		});
	}

	/**
	 * 弹出角色选择框
	 */
	static class RoleSelectDialog extends Dialog implements View.OnClickListener {

		/**
		 * Full-screen role dialog with a personal panel, a commercial panel and an OK button; taps
		 * on a panel only move the highlight, and only OK reports the selection.
		 */
		private View personalView, commercialView;
		/**
		 * 0 for personal and 1 for commercial; personal is selected when the dialog opens.
		 */
		private int selectedRole = 0;
		private RoleSelectListener listener;
		private Button okButton;

		public RoleSelectDialog(Activity context) {
			super(context, R.style.full_screen_dialog);
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.popup_select_role);

			// Neither back nor an outside touch closes it, so it closes only when submitRole
			// dismisses it after a successful update.
			setCanceledOnTouchOutside(false);
			setCancelable(false);

			personalView = findViewById(R.id.login_personal);
			commercialView = findViewById(R.id.login_commercial);
			okButton = (Button) findViewById(R.id.btn_ok);

			personalView.setOnClickListener(this);
			commercialView.setOnClickListener(this);
			okButton.setOnClickListener(this);
			// Draws the starting highlight once the views have been looked up.
			refreshSelection();
		}

		public RoleSelectDialog setListener(RoleSelectListener listener) {
			this.listener = listener;
			return this;
		}

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.login_personal) {
				selectedRole = 0;
				refreshSelection();
			} else if (v.getId() == R.id.login_commercial) {
				selectedRole = 1;
				refreshSelection();
			} else if (v.getId() == R.id.btn_ok) {
				confirmSelection();
			}
		}

		private void refreshSelection() {
			// Exactly one panel is highlighted, since selectedRole is only ever 0 or 1.
			updatePersonalHighlight(selectedRole == 0);
			updateCommercialHighlight(selectedRole == 1);
		}

		private void updatePersonalHighlight(boolean selected) {
			if (selected) {
				personalView
						.setBackgroundResource(R.drawable.light_corner_backgroud);
				personalView.findViewById(R.id.arrow_personal).setVisibility(
						View.VISIBLE);
			} else {
				// Resource 0 removes the background; INVISIBLE keeps the arrow's space, so the
				// layout does not shift.
				personalView.setBackgroundResource(0);
				personalView.findViewById(R.id.arrow_personal).setVisibility(
						View.INVISIBLE);
			}
		}

		private void updateCommercialHighlight(boolean selected) {
			if (selected) {
				commercialView
						.setBackgroundResource(R.drawable.light_corner_backgroud);
				commercialView.findViewById(R.id.arrow_commercial)
						.setVisibility(View.VISIBLE);
			} else {
				commercialView.setBackgroundResource(0);
				commercialView.findViewById(R.id.arrow_commercial)
						.setVisibility(View.INVISIBLE);
			}
		}

		private void confirmSelection() {
			// Without a listener, OK does nothing.
			if (null != listener)
				listener.onRoleSelected(selectedRole);
		}
	}

	/**
	 * Receives the raw dialog index, 0 or 1, before the shift to a role number.
	 */
	interface RoleSelectListener {
		public void onRoleSelected(int role);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Key-up goes to the fragment first; if it handles the key, the event is consumed here.
		if (contentFragment != null) {
			if (contentFragment.handleKeyUp(keyCode, event))
				return true;
		}
		return super.onKeyUp(keyCode, event);
	}
}
