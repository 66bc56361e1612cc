// Stand-in for the bluefay framework's preference (bluefay.preference.Preference): one row of a preference
// screen, with the key and title its XML gives; a tap on the row reaches its click listener.
package bluefay.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Preference {

	static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

	public interface OnPreferenceClickListener {
		boolean onPreferenceClick(Preference preference);
	}

	final String mKey;
	private final CharSequence mTitle;
	private OnPreferenceClickListener mClickListener;

	public Preference(Context context, AttributeSet attrs) {
		mKey = attrs.getAttributeValue(ANDROID_NS, "key");
		int titleId = attrs.getAttributeResourceValue(ANDROID_NS, "title", 0);
		mTitle = titleId != 0 ? context.getText(titleId) : attrs.getAttributeValue(ANDROID_NS, "title");
	}

	public void setOnPreferenceClickListener(OnPreferenceClickListener listener) {
		mClickListener = listener;
	}

	/** the row: the title, then what a subclass adds at its end */
	View onCreateView(Context context) {
		LinearLayout row = new LinearLayout(context);
		int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
		row.setPadding(padding, padding, padding, padding);
		row.setBackgroundColor(0xFFFFFFFF);
		TextView title = new TextView(context);
		title.setText(mTitle);
		title.setTextColor(0xFF333333);
		title.setTextSize(16);
		row.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mClickListener != null) {
					mClickListener.onPreferenceClick(Preference.this);
				}
			}
		});
		return row;
	}
}
