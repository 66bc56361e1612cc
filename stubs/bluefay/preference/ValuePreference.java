// Stand-in for the bluefay framework's value preference (bluefay.preference.ValuePreference): a preference
// row that shows a value text at its end.
package bluefay.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ValuePreference extends Preference {

	private CharSequence mValue;
	private TextView mValueView;

	public ValuePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** the value shown at the row's end */
	public void setValue(String value) {
		mValue = value;
		if (mValueView != null) {
			mValueView.setText(value);
		}
	}

	@Override
	View onCreateView(Context context) {
		LinearLayout row = (LinearLayout) super.onCreateView(context);
		mValueView = new TextView(context);
		mValueView.setText(mValue);
		mValueView.setTextColor(0xFF888888);
		row.addView(mValueView);
		return row;
	}
}
