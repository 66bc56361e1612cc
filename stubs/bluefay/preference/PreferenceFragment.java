// Stand-in for the bluefay framework's preference fragment (bluefay.preference.PreferenceFragment): a
// bluefay fragment that shows the preferences of an XML resource as a list of rows. The resource is a
// PreferenceScreen whose children name their preference classes.
package bluefay.preference;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;

import bluefay.app.Fragment;

public class PreferenceFragment extends Fragment {

	private final ArrayList<Preference> mPreferences = new ArrayList<Preference>();

	/** adds the preferences of the XML resource */
	public void addPreferencesFromResource(int xmlId) {
		XmlResourceParser parser = getResources().getXml(xmlId);
		try {
			for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
				if (type == XmlPullParser.START_TAG && parser.getDepth() == 2) {
					String name = parser.getName();
					Class<?> cls = Class.forName(name.indexOf('.') < 0 ? "bluefay.preference." + name : name);
					mPreferences.add((Preference) cls.getConstructor(Context.class, AttributeSet.class)
							.newInstance(getActivity(), Xml.asAttributeSet(parser)));
				}
			}
		} catch (Exception e) {
			throw new IllegalArgumentException("bad preference resource", e);
		} finally {
			parser.close();
		}
	}

	/** the preference with the key, or null */
	public Preference findPreference(String key) {
		for (Preference preference : mPreferences) {
			if (key.equals(preference.mKey)) {
				return preference;
			}
		}
		return null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout list = new LinearLayout(getActivity());
		list.setOrientation(LinearLayout.VERTICAL);
		list.setBackgroundColor(0xFFEEEEEE);
		for (Preference preference : mPreferences) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			params.topMargin = 1;
			list.addView(preference.onCreateView(getActivity()), params);
		}
		ScrollView scroll = new ScrollView(getActivity());
		scroll.setBackgroundColor(0xFFEEEEEE);
		scroll.addView(list);
		return scroll;
	}
}
