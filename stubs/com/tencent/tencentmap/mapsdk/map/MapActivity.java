// Stand-in for the Tencent map SDK's map screen base (com.tencent.tencentmap.mapsdk.map.MapActivity): a plain activity.
package com.tencent.tencentmap.mapsdk.map;

import android.app.Activity;

public class MapActivity extends Activity {
}
