package com.elbebex.sdk.assit;

import android.content.Context;

public final class ResourceHelper {

	/** the id of the host app's resource type/name, 0 when there is none */
	public static int getIdentifier(Context context, String type, String name) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
}
