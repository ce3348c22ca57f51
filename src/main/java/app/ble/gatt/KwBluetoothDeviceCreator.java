/*
 * Parcelable.Creator that rebuilds KwBluetoothDevice objects from a Parcel and allocates empty
 * KwBluetoothDevice arrays of the requested size.
 */
package app.ble.gatt;

import android.os.Parcel;
import android.os.Parcelable;

import com.obvabex.gattsdk.gatt.KwBluetoothDevice;

public final class KwBluetoothDeviceCreator implements Parcelable.Creator {
    public final KwBluetoothDevice createFromParcel(Parcel parcel) {
        return new KwBluetoothDevice(parcel);
    }

    public final KwBluetoothDevice[] newArray(int size) {
        return new KwBluetoothDevice[size];
    }
}
