// Replacement for RxPermissions (com.tbruyelle.rxpermissions2.RxPermissions), which is not served: a small
// layer over the platform's permission request. A headless fragment asks for the permissions not yet
// granted and emits one Permission for all the names asked for. Only the members the project calls.
package com.tbruyelle.rxpermissions2;

import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Function;

public class RxPermissions {

	private static final String TAG = "RxPermissions";

	private final FragmentActivity mActivity;

	public RxPermissions(FragmentActivity activity) {
		mActivity = activity;
	}

	public boolean isGranted(String permission) {
		return ContextCompat.checkSelfPermission(mActivity, permission) == PackageManager.PERMISSION_GRANTED;
	}

	/** one Permission for all the names: granted when each one is, with a rationale when any has one */
	public Observable<Permission> requestEachCombined(final String... permissions) {
		return requestEach(permissions).toList().toObservable().map(new Function<List<Permission>, Permission>() {
			@Override
			public Permission apply(List<Permission> each) {
				StringBuilder names = new StringBuilder();
				boolean granted = true;
				boolean rationale = false;
				for (Permission permission : each) {
					// Names are joined with a bare comma, where RxPermissions joins them with a
					// comma and a space.
					names.append(names.length() == 0 ? "" : ",").append(permission.name);
					granted &= permission.granted;
					rationale |= permission.shouldShowRequestPermissionRationale;
				}
				return new Permission(names.toString(), granted, rationale);
			}
		});
	}

	/** on subscribe: the granted names at once, the others after the platform's answer */
	private Observable<Permission> requestEach(final String... permissions) {
		return Observable.create(new ObservableOnSubscribe<Permission>() {
			@Override
			public void subscribe(ObservableEmitter<Permission> emitter) {
				List<String> asked = new ArrayList<>();
				for (String permission : permissions) {
					if (isGranted(permission)) {
						emitter.onNext(new Permission(permission, true, false));
					} else {
						asked.add(permission);
					}
				}
				if (asked.isEmpty()) {
					emitter.onComplete();
				} else {
					getFragment().request(asked.toArray(new String[0]), emitter);
				}
			}
		});
	}

	private PermissionsFragment getFragment() {
		FragmentManager manager = mActivity.getSupportFragmentManager();
		PermissionsFragment fragment = (PermissionsFragment) manager.findFragmentByTag(TAG);
		if (fragment == null) {
			fragment = new PermissionsFragment();
			manager.beginTransaction().add(fragment, TAG).commitNow();
		}
		return fragment;
	}

	/** the headless fragment that receives the platform's answer */
	public static class PermissionsFragment extends Fragment {
		private static final int REQUEST_CODE = 42;
		private ObservableEmitter<Permission> mEmitter;

		void request(String[] permissions, ObservableEmitter<Permission> emitter) {
			// One emitter at a time: a second request before the answer replaces the first, which
			// then never completes, unlike RxPermissions, which keeps a subject per permission
			// name.
			mEmitter = emitter;
			requestPermissions(permissions, REQUEST_CODE);
		}

		@Override
		public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
			if (requestCode != REQUEST_CODE || mEmitter == null) {
				return;
			}
			ObservableEmitter<Permission> emitter = mEmitter;
			mEmitter = null;
			for (int i = 0; i < permissions.length; i++) {
				boolean granted = i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED;
				emitter.onNext(new Permission(permissions[i], granted,
						shouldShowRequestPermissionRationale(permissions[i])));
			}
			emitter.onComplete();
		}
	}
}
