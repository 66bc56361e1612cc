/*
 * Hosts a three-step address input flow and hands the chosen map point back to the caller. Steps
 * move forward through showStep2Default, showStep2 and showStep3, and backward through goBack,
 * which the back key also triggers. Every switch goes through switchFragment, which replaces the
 * container's fragment with optional slide animations. finishWithPoint ends the flow with
 * RESULT_OK and the point in the "map_point" extra.
 */
package com.melrara.wifimaster.Native.Activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.melrara.wifimaster.Base.BaseCompatActivity;
import com.melrara.wifimaster.Native.Activity.View.Location.InputAddressFragment;
import com.melrara.wifimaster.Native.Activity.View.Location.InputAddressStep1Fragment;
import com.melrara.wifimaster.Native.Activity.View.Location.InputAddressStep2Fragment;
import com.melrara.wifimaster.Native.Activity.View.Location.InputAddressStep3Fragment;
import com.melrara.wifimaster.Native.Struct.TMapPoint;
import com.melrara.wifimaster.Native.data.location.RegionLoader;
import com.melrara.wifimaster.R;
import com.melrara.wifimaster.amap.parser.MapApiClient;

/**
 * Three-step address flow in one container. Each step fragment is created once, on first use, then
 * reused, and all steps share mapClient and regionLoader.
 */
public class InputAddressActivity extends BaseCompatActivity {

    /**
     * Forward moves pair a right-side enter with a left-side exit; goBack uses the mirror pair,
     * left enter with right exit.
     */
    private int leftExitAnim = R.anim.framework_slide_left_exit;
    private int leftEnterAnim = R.anim.framework_slide_left_enter;
    private int rightExitAnim = R.anim.framework_slide_right_exit;
    private int rightEnterAnim = R.anim.framework_slide_right_enter;

    private InputAddressStep1Fragment step1Fragment;
    private InputAddressStep2Fragment step2Fragment;
    private InputAddressStep3Fragment step3Fragment;

    private MapApiClient mapClient;
    private RegionLoader regionLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mapClient = new MapApiClient();
        regionLoader = new RegionLoader(this);

        // The container is built in code with a fixed id, so FragmentManager can find and restore
        // the current step by that id.
        FrameLayout container = new FrameLayout(this);
        container.setId(R.id.fragment_container);
        setContentView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // A recreated activity keeps the step the framework restored, with the shared
        // dependencies; otherwise the first step appears with no animation.
        Fragment restored = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // Keeping the restored fragment in its step field lets goBack's identity checks recognise
        // the current step after recreation.
        if (restored instanceof InputAddressStep1Fragment) {
            step1Fragment = (InputAddressStep1Fragment) restored;
        } else if (restored instanceof InputAddressStep2Fragment) {
            step2Fragment = (InputAddressStep2Fragment) restored;
        } else if (restored instanceof InputAddressStep3Fragment) {
            step3Fragment = (InputAddressStep3Fragment) restored;
        }
        if (restored instanceof InputAddressFragment) {
            ((InputAddressFragment) restored).setDependencies(mapClient, regionLoader);
        } else {
            showStep1(0, 0, null);
        }
    }

    private void showStep1(int enterAnim, int exitAnim, TMapPoint location) {
        if (step1Fragment == null) {
            step1Fragment = new InputAddressStep1Fragment();
            step1Fragment.setDependencies(mapClient, regionLoader);
        }
        switchFragment(step1Fragment, enterAnim, exitAnim);
    }

    public void showStep2Default(TMapPoint location) {
        showStep2(rightEnterAnim, leftExitAnim, location);
    }

    /**
     * Creates step 2 once, then replaces its arguments on every call with the given point under
     * "map_point"; goBack passes null here.
     */
    public void showStep2(int enterAnim, int exitAnim, TMapPoint location) {
        if (step2Fragment == null) {
            step2Fragment = new InputAddressStep2Fragment();
            step2Fragment.setDependencies(mapClient, regionLoader);
        }

        Bundle args = new Bundle();
        args.putParcelable("map_point", location);
        step2Fragment.setArguments(args);
        switchFragment(step2Fragment, enterAnim, exitAnim);
    }

    /**
     * Step 3 receives the point and shop name as arguments and always enters with the forward
     * animation.
     */
    public void showStep3(TMapPoint location, String shop) {
        if (step3Fragment == null) {
            step3Fragment = new InputAddressStep3Fragment();
            step3Fragment.setDependencies(mapClient, regionLoader);
        }

        Bundle args = new Bundle();
        args.putParcelable("map_point", location);
        args.putString("SHOP_NAME", shop);
        step3Fragment.setArguments(args);
        switchFragment(step3Fragment, rightEnterAnim, leftExitAnim);
    }

    /**
     * Returns early when the requested fragment is already in the container and visible, so a
     * repeated call adds no transaction. Otherwise it replaces the current fragment, tagged with
     * its class name. Animations apply only when at least one id is non-zero, which is why
     * showStep1 from onCreate appears unanimated.
     */
    private void switchFragment(Fragment frag, int enterAnimId, int exitAnimId) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment old = fm.findFragmentById(R.id.fragment_container);
        if (old == frag && !old.isHidden()) {
            return;
        } else {
            FragmentTransaction ft = fm.beginTransaction();
            if (enterAnimId != 0 || exitAnimId != 0) {
                ft.setCustomAnimations(enterAnimId, exitAnimId);
            }
            ft.replace(R.id.fragment_container, frag, frag.getClass().getName());
            ft.commit();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Handles the back key on release, so it walks back through the steps instead of closing
        // the activity directly.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    /**
     * Steps back one fragment: step 3 goes to step 2 with a null point and step 2 goes to step 1.
     * From step 1, or when no known step is shown, it finishes.
     */
    public void goBack() {
        Fragment cur = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (cur == step3Fragment) {
            showStep2(leftEnterAnim, rightExitAnim, null);
        } else if (cur == step2Fragment) {
            showStep1(leftEnterAnim, rightExitAnim, null);
        } else {
            finish();
        }
    }

    /**
     * Reuses the launching intent as the result, so the caller gets its own extras back plus the
     * point.
     */
    public void finishWithPoint(TMapPoint location) {
        Intent intent = getIntent();
        intent.putExtra("map_point", location);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}
