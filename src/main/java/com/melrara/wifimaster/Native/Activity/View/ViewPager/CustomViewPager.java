/*
 * Wraps ViewPager with one switch that, when off, refuses all touch handling.
 */
package com.melrara.wifimaster.Native.Activity.View.ViewPager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose swiping can be switched off; the pages then change only in code.
 */
public class CustomViewPager extends ViewPager {

    private boolean scrollable = true;

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false without calling super keeps the pager from taking the gesture, so the
        // touches stay with the page's children.
        return scrollable && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // setCurrentItem still changes pages while swiping is off, as it does not go through touch
        // events.
        return scrollable && super.onTouchEvent(ev);
    }
}
