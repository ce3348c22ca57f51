/*
 * Parcelable.Creator that rebuilds KwDevice objects from a Parcel and allocates empty KwDevice
 * arrays of a given size.
 */
package app.ble.gatt;

import android.os.Parcel;
import android.os.Parcelable;

import com.obvabex.gattsdk.gatt.KwDevice;

public final class KwDeviceCreator implements Parcelable.Creator {
    public KwDevice createFromParcel(Parcel parcel) {
        return new KwDevice(parcel);
    }

    public KwDevice[] newArray(int size) {
        return new KwDevice[size];
    }
}
