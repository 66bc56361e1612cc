/*
 * Turns a detected fling gesture into a wheel fling by passing only the vertical velocity to the
 * WheelView's fling method.
 */
package com.melrara.wifimaster.Native.Activity.View.Wheel.listener;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.melrara.wifimaster.Native.Activity.View.Wheel.WheelView;

/**
 * The fling gesture listener
 */
public final class FlingListener extends GestureDetector.SimpleOnGestureListener {
    private final WheelView wheelView;

    /**
     * Default constructor
     *
     * @param wheelView the wheel view
     */
    public FlingListener(WheelView wheelView) {
        this.wheelView = wheelView;
    }

    @Override
    public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Both events and the horizontal velocity are ignored; returning true marks the fling as
        // handled.
        wheelView.fling(velocityY);
        return true;
    }
}
