// Stand-in for the bluefay framework's fragment base (bluefay.app.Fragment): a support-library Fragment,
// shown by bluefay.app.FragmentActivity.addFragment.
package bluefay.app;

public class Fragment extends android.support.v4.app.Fragment {
}
