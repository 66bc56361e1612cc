/*
 * Full-screen browser screen that opens the URI from its launch intent in a SimpleBrowserFragment.
 * On devices whose vendor notch utility reports a notch, it first sets the window to lay out into
 * the notch area and hide the system bars. The vendor classes are reached only by reflection, so
 * on other devices the lookups throw and the window stays as it is.
 */
package com.melrara.wifimaster.Native.Activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import bluefay.app.FragmentActivity;

import com.bluefay.log.Logger;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class SimpleBrowserActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Checked before super.onCreate, so the window flags are set before the base class setup
        // runs.
        if (hasHuaweiNotch(this)) {
            setHuaweiFullNotch(getWindow());
        }
        super.onCreate(savedInstanceState);
        Bundle bundle = new Bundle();
        // The intent must carry a data URI; without one getData() is null and onCreate throws.
        bundle.putString("url", getIntent().getData().toString());
        setActionBarDarkTheme();
        addFragment(SimpleBrowserFragment.class.getName(), bundle, false);
    }

    private boolean hasHuaweiNotch(Context context) {
        try {
            ClassLoader cl = context.getClassLoader();
            Class sizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method method = sizeUtil.getMethod("hasNotchInScreen");
            // The target method is static, so the class object passed as receiver is ignored; the
            // boxed result is unboxed to a boolean.
            boolean ret = (boolean) method.invoke(sizeUtil);
            Logger.info("HNotch isHuaWei9Notch ret " + ret);
            return ret;
        } catch (Throwable e) {
            Logger.info("HNotch isHuaWei9Notch e " + e.toString());
        }
        return false;
    }

    @SuppressLint("NewApi")
    private void setHuaweiFullNotch(Window window) {
        if (window == null) {
            return;
        }
        WindowManager.LayoutParams params = window.getAttributes();
        try {
            Class layoutParamsExCls = Class.forName("com.huawei.android.view.LayoutParamsEx");
            Constructor con = layoutParamsExCls.getConstructor(WindowManager.LayoutParams.class);
            Object layoutParamsExObj = con.newInstance(params);
            Method method = layoutParamsExCls.getMethod("addHwFlags", int.class);
            method.invoke(layoutParamsExObj, 0x00010000);
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN);
            Logger.info("HNotch setFullHuaWeiNotch success ");
        } catch (Throwable e) {
            Logger.info("HNotch setFullHuaWeiNotch e " + e.toString());
        }
    }
}
