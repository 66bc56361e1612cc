/*
 * Runs a five-step merchant authentication wizard inside a frame layout built in code. Each step
 * is a fragment created on first use, tagged with its step number as its mode, and swapped into
 * the container. The slide direction comes from comparing the old and new modes. The starting step
 * depends on the shop in the intent: no shop, shop id 0, or status 0 or 4 start at step 1, and any
 * other shop starts at step 3. All steps share one ShopInfo kept by the activity, and the back key
 * walks to the previous step that exists or else closes the wizard.
 */
package com.melrara.wifimaster.Native.Activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.melrara.wifimaster.Base.AppConstants;
import com.melrara.wifimaster.Base.BaseCompatActivity;
import com.melrara.wifimaster.Native.Activity.View.MerchantAuthentication.MerchantAuthFragment;
import com.melrara.wifimaster.Native.Activity.View.MerchantAuthentication.MerchantAuthStep1Fragment;
import com.melrara.wifimaster.Native.Activity.View.MerchantAuthentication.MerchantAuthStep2Fragment;
import com.melrara.wifimaster.Native.Activity.View.MerchantAuthentication.MerchantAuthStep3Fragment;
import com.melrara.wifimaster.Native.Activity.View.MerchantAuthentication.MerchantAuthStep4Fragment;
import com.melrara.wifimaster.Native.Activity.View.MerchantAuthentication.MerchantAuthStep5Fragment;
import com.melrara.wifimaster.Native.Struct.ShopInfo;
import com.melrara.wifimaster.R;

public class MerchantAuthActivity extends BaseCompatActivity {

    private MerchantAuthStep1Fragment step1Fragment;
    private MerchantAuthStep2Fragment step2Fragment;
    private MerchantAuthStep3Fragment step3Fragment;
    private MerchantAuthStep4Fragment step4Fragment;
    private MerchantAuthStep5Fragment step5Fragment;
    private ShopInfo authInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout frameLayout = new FrameLayout(this);
        // The id lets the fragment transactions target this code-built container.
        frameLayout.setId(R.id.fragment_container);
        setContentView(frameLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        authInfo = (ShopInfo) getIntent().getSerializableExtra(AppConstants.EXTRA_SHOP_INFO);
        // A shop id of 0 is handled the same as having no shop.
        if (authInfo != null && authInfo.getShopId() != 0) {
            if (authInfo.getStatus() == 4 || authInfo.getStatus() == 0)
                showStep1();
            else
                showStep3();
        } else
            showStep1();
    }

    private void showStep1() {
        if (step1Fragment == null) {
            step1Fragment = new MerchantAuthStep1Fragment();
            // The mode equals the step number; setTransitionAnimation compares modes to choose a
            // slide direction.
            step1Fragment.setMode(1);
        }
        showFragment(step1Fragment);
    }

    public void showStep2() {
        if (step2Fragment == null) {
            step2Fragment = new MerchantAuthStep2Fragment();
            step2Fragment.setMode(2);
        }
        showFragment(step2Fragment);
    }

    public void showStep3() {
        if (step3Fragment == null) {
            step3Fragment = new MerchantAuthStep3Fragment();
            step3Fragment.setMode(3);
        }
        showFragment(step3Fragment);
    }

    public void showStep4() {
        if (step4Fragment == null) {
            step4Fragment = new MerchantAuthStep4Fragment();
            step4Fragment.setMode(4);
        }
        showFragment(step4Fragment);
    }

    public void showStep5() {
        if (step5Fragment == null) {
            step5Fragment = new MerchantAuthStep5Fragment();
            step5Fragment.setMode(5);
        }
        showFragment(step5Fragment);
    }

    private void showFragment(Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        setTransitionAnimation(fragmentManager, transaction, fragment);
        // replace swaps out the current step, and no back-stack entry is added, so going back is
        // done only by goBack.
        transaction.replace(R.id.fragment_container, fragment);
        transaction.commit();
    }

    private void setTransitionAnimation(FragmentManager fm, FragmentTransaction ft, Fragment fragment) {
        Fragment originFragment = fm.findFragmentById(R.id.fragment_container);
        // No animation when the container is empty (the first step shown) or holds something that
        // is not a wizard step.
        if (originFragment == null || (!(originFragment instanceof MerchantAuthFragment)))
            return;
        // A new fragment that is not a wizard step slides in as a forward move.
        if (!(fragment instanceof MerchantAuthFragment)) {
            ft.setCustomAnimations(R.anim.framework_slide_right_enter, R.anim.framework_slide_left_exit);
            return;
        }
        int oldMode = ((MerchantAuthFragment) originFragment).getMode();
        int newMode = ((MerchantAuthFragment) fragment).getMode();
        // For example, step 2 to 3 enters from the right, 3 to 2 enters from the left, and equal
        // modes get no animation.
        if (newMode > oldMode)
            ft.setCustomAnimations(R.anim.framework_slide_right_enter, R.anim.framework_slide_left_exit);
        else if (newMode < oldMode)
            ft.setCustomAnimations(R.anim.framework_slide_left_enter, R.anim.framework_slide_right_exit);

    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The back key always goes to goBack and is consumed here.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
            return true;
        } else
            return super.onKeyUp(keyCode, event);
    }

    public void goBack() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment currFragment = fm.findFragmentById(R.id.fragment_container);

        // Traced: 4 goes to 3 if step 3 exists, otherwise to 2 if it exists, else the wizard
        // finishes. 3 goes to 2, or finishes if step 2 was never created, as when the wizard
        // started at step 3. 2 goes to 1 only if step 1 exists, and otherwise stays put. Step 1,
        // step 5 and an empty container finish.
        if (currFragment == step4Fragment || currFragment == step3Fragment || currFragment == step2Fragment) {
            if (currFragment == step4Fragment && step3Fragment != null)
                showStep3();
            else if (currFragment == step2Fragment) {
                if (step1Fragment != null)
                    showStep1();
            } else if (step2Fragment != null)
                showStep2();
            else
                finish();
        } else
            finish();
    }

    public ShopInfo getAuthInfo() {
        return authInfo;
    }

    /**
     * Returns the existing shop info, or stores and returns a new empty one.
     */
    public ShopInfo getOrCreateAuthInfo() {
        return initAuthInfo(null);
    }

    public ShopInfo initAuthInfo(ShopInfo shopInfo) {
        // The first value set wins: once authInfo is set, a later argument is ignored, so a shop
        // from the intent is never replaced.
        if (authInfo != null)
            return authInfo;
        if (shopInfo != null)
            authInfo = shopInfo;
        else
            authInfo = new ShopInfo();
        return authInfo;
    }


}
