// Stand-in for the bluefay framework's activity base (bluefay.app.FragmentActivity): an AppCompatActivity
// that shows one fragment, named by its class, as its content. Only the members the project calls.
package bluefay.app;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

public class FragmentActivity extends AppCompatActivity {

	/** the title bar in dark grey */
	public void setActionBarDarkTheme() {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setBackgroundDrawable(new ColorDrawable(0xFF303030));
		}
	}

	/** puts a new fragment of class cls with the arguments args into the content view */
	public void addFragment(String cls, Bundle args, boolean addToBackStack) {
		android.support.v4.app.Fragment fragment = android.support.v4.app.Fragment.instantiate(this, cls, args);
		android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(android.R.id.content, fragment, cls);
		if (addToBackStack) {
			transaction.addToBackStack(cls);
		}
		transaction.commit();
	}
}
