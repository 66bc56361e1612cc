/*
 * Mutable holder for two int values, set directly or through the constructor.
 */
package com.melrara.wifimaster.Native.Struct;

public class IntPair {
    public int first;
    public int second;

    public IntPair() { }

    public IntPair(int first, int second) {
        this.first = first;
        this.second = second;
    }
}
