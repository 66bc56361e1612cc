// Stand-in for the bluefay framework's preference activity (bluefay.preference.PreferenceActivity): the
// bluefay activity that shows a preference fragment as its content.
package bluefay.preference;

import bluefay.app.FragmentActivity;

public class PreferenceActivity extends FragmentActivity {
}
