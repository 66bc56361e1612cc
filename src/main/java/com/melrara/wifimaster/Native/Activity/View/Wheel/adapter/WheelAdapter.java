package com.melrara.wifimaster.Native.Activity.View.Wheel.adapter;

/**
 * Wheel adapter interface
 */
public interface WheelAdapter<T> {
    /**
     * Gets items count
     *
     * @return the count of wheel items
     */
    int getItemCount();

    /**
     * Gets a wheel item by its index
     *
     * @param index item index
     * @return the wheel item
     */
    T getItem(int index);

}
