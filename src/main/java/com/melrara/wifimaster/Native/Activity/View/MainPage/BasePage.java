/*
 * The base of the home pager's pages. A subclass builds its view in createView and overrides only
 * the hooks it needs, and every hook does nothing by default. onKeyDown and onActivityResult
 * return whether the page used the event; for activity results, FragmentContent stops at the first
 * page that returns true.
 */
package com.melrara.wifimaster.Native.Activity.View.MainPage;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;

/**
 * One page of the home screen's pager: FragmentContent creates its view once and hands it the
 * fragment's life cycle, keys and activity results.
 */
public abstract class BasePage {

    protected Activity activity;
    /**
     * Bound to the main looper, so posts from any thread reach the page's views.
     */
    protected Handler handler = new Handler(Looper.getMainLooper());

    public BasePage(Activity activity) {
        this.activity = activity;
    }

    protected LayoutInflater getInflater() {
        return LayoutInflater.from(activity);
    }

    public abstract View createView();

    /** The page became the one shown. */
    public void refreshData() {
    }

    public void onResume() {
    }

    protected void onPause() {
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /** The profile was fetched again. */
    public void refreshUserInfo() {
    }
}
