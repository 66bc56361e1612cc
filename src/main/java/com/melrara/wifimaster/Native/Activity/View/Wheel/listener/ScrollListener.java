/*
 * Declares one callback, onScrolled, which receives a single int named current.
 */
package com.melrara.wifimaster.Native.Activity.View.Wheel.listener;

/**
 * Scrolling listener
 */
public interface ScrollListener {

    void onScrolled(int current);
}
