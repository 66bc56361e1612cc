/*
 * Adds a rank and a score to TWifiInfo and marks the type Serializable.
 */
package com.melrara.wifimaster.Native.Struct;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class TBestAp  extends TWifiInfo implements Serializable {
    public int rank;
    /**
     * score is a boxed Double, so it can be null, and unboxing a null score throws a
     * NullPointerException.
     */
    public Double score;

    public static final Parcelable.Creator<TBestAp> CREATOR = new Parcelable.Creator<TBestAp>() {
        @Override
        public TBestAp createFromParcel(Parcel source) {
            return fromParcel(source);
        }
        public TBestAp fromParcel(Parcel in) {
            return null;
        }
        @Override
        public TBestAp[] newArray(int size) {
            return newTBestApArray(size);
        }
        public TBestAp[] newTBestApArray(int size) {
            return new TBestAp[0];
        }
    };
}
