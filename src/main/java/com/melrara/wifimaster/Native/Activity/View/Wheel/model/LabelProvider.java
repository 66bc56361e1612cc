/*
 * Declares one method that returns an object's label as a String.
 */
package com.melrara.wifimaster.Native.Activity.View.Wheel.model;

public interface LabelProvider {
    String getLabel();
}
