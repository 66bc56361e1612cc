// Stand-in for the bluefay framework's progress dialog (com.bluefay.material.b): a spinning progress
// dialog; a(text) sets its message.
package com.bluefay.material;

import android.app.ProgressDialog;
import android.content.Context;

public class b extends ProgressDialog {

	public b(Context context) {
		super(context);
		setCancelable(false);
	}

	public void a(CharSequence message) {
		setMessage(message);
	}
}
