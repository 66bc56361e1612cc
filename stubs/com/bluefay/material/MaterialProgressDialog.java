// Stand-in for the bluefay framework's progress dialog (com.bluefay.material): a spinning progress
// dialog that the user can't cancel.
package com.bluefay.material;

import android.app.ProgressDialog;
import android.content.Context;

public class MaterialProgressDialog extends ProgressDialog {

	public MaterialProgressDialog(Context context) {
		super(context);
		setCancelable(false);
	}
}
