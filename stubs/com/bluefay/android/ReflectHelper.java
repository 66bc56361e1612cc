// Stand-in for the bluefay framework's helper com.bluefay.android.ReflectHelper: showToast shows a short
// toast from the application context, for code that has no Context at hand.
package com.bluefay.android;

import android.widget.Toast;

import com.bluefay.msg.MsgApplication;

public class ReflectHelper {

	public static void showToast(String text) {
		Toast.makeText(MsgApplication.getAppContext(), text, Toast.LENGTH_SHORT).show();
	}
}
