// Stand-in for the bluefay framework's top bar view (com.bluefay.widget.ActionTopBarView). The framework's
// activities here use the action bar as their top bar, so Fragment.getActionTopBar() answers null and no
// screen holds this view; its two members, whose meaning the callers don't show, are never reached.
package com.bluefay.widget;

import android.content.Context;
import android.widget.LinearLayout;

public class ActionTopBarView extends LinearLayout {

	public ActionTopBarView(Context context) {
		super(context);
	}

	public void a(int value) {
	}

	public void b(int value) {
	}
}
