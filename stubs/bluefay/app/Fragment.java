// Stand-in for the bluefay framework's fragment base (bluefay.app.Fragment): a support-library Fragment,
// shown by bluefay.app.FragmentActivity.addFragment. Its top-bar panel is the activity's action bar: the
// items of the menu given to createPanel show there, and a tap on one reaches onOptionsItemSelected.
package bluefay.app;

import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.bluefay.widget.ActionTopBarView;

public class Fragment extends android.support.v4.app.Fragment {

	public static final int WINDOWS_PANEL_ACTION_TOP_BAR = 1;

	protected Context mContext;
	private Menu mTopBarMenu;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		mContext = context;
	}

	public void setTitle(int resId) {
		getActivity().setTitle(resId);
	}

	/** this framework's activities have the action bar as their top bar, and no ActionTopBarView */
	public ActionTopBarView getActionTopBar() {
		return null;
	}

	public void createPanel(int panel, Menu menu) {
		if (panel == WINDOWS_PANEL_ACTION_TOP_BAR) {
			mTopBarMenu = menu;
			setHasOptionsMenu(true);
			if (getActivity() != null) {
				getActivity().invalidateOptionsMenu();
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		for (int n = 0; mTopBarMenu != null && n < mTopBarMenu.size(); n++) {
			MenuItem item = mTopBarMenu.getItem(n);
			menu.add(item.getGroupId(), item.getItemId(), item.getOrder(), item.getTitle())
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
	}

	/** closes the activity that shows this fragment */
	public void finish() {
		if (getActivity() != null) {
			getActivity().finish();
		}
	}
}
