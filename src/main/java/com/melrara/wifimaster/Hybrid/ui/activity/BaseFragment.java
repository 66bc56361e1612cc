/*
 * A Fragment subclass that adds nothing beyond a no-argument constructor.
 */
package com.melrara.wifimaster.Hybrid.ui.activity;

import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {
    public BaseFragment() {
        super();
    }
}
