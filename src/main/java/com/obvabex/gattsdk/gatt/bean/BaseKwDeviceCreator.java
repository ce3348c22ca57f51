/*
 * Rebuilds BaseKwDevice objects from a Parcel through its Parcel constructor, and creates arrays
 * of them, for Android's Parcelable mechanism.
 */
package com.obvabex.gattsdk.gatt.bean;

import android.os.Parcel;
import android.os.Parcelable;

public final class BaseKwDeviceCreator implements Parcelable.Creator{

    @Override
    public final Object createFromParcel(Parcel source) {
        return new BaseKwDevice(source);
    }

    @Override
    public final Object[] newArray(int size) {
        return new BaseKwDevice[size];
    }
}
