// Stand-in for the bluefay framework's menu (bluefay.app.i): a menu a fragment fills and hands to
// Fragment.createPanel; the support library's menu builder.
package bluefay.app;

import android.content.Context;
import android.support.v7.view.menu.MenuBuilder;

public class i extends MenuBuilder {

	public i(Context context) {
		super(context);
	}
}
