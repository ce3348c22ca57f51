/*
 * A Parcelable handle that wraps a KwDevice and forwards status, address, name and LED control to
 * it. Only the wrapped device is written to a Parcel. The version string is not written, so it is
 * null after unparcelling.
 */
package com.obvabex.gattsdk.gatt;

import app.ble.gatt.KwBluetoothDeviceCreator;

import android.bluetooth.BluetoothProfile;
import android.os.Parcel;
import android.os.Parcelable;

import com.obvabex.gattsdk.gatt.bean.BaseKwDevice;
import com.obvabex.gattsdk.utils.LogUtils;

public class KwBluetoothDevice implements Parcelable {

    public static final Creator<KwBluetoothDevice> CREATOR = new KwBluetoothDeviceCreator();
    private final String TAG = "KwBluetoothDevice ";
    private KwDevice device;
    private String version;

    public KwBluetoothDevice(Parcel in) {
        this.readFromParcel(in);
    }

    /**
     * The argument must be a KwDevice at runtime, or the cast throws ClassCastException.
     */
    public KwBluetoothDevice(BaseKwDevice device) {
        this.device = (KwDevice) device;
    }

    /**
     * Without a wrapped device, the getters fall back to disconnected (0) and empty strings
     * instead of null.
     */
    public int getDeviceStatus() {
        if (this.device != null) {
            return this.device.getDeviceStatus();
        }
        return BluetoothProfile.STATE_DISCONNECTED;
    }

    public String getMacAddress() {
        if (this.device != null) {
            return this.device.getMacAddress();
        }
        return "";
    }

    public String getRemoteDeviceName() {
        if (this.device != null) {
            return this.device.getRemoteDeviceName();
        }
        return "";
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * enable led
     */
    public void openLed(int on) {
        // The LED command is sent only when the device status equals GATT_CONNECTED. Any other
        // status, including having no wrapped device, only logs.
        int deviceStatus = this.getDeviceStatus();

        // 5: gatt 已就绪
        if (deviceStatus != BaseKwDevice.GATT_CONNECTED) {
            LogUtils.v(TAG + "controlAllSensor device disconnected");
        } else {
            this.device.openLed(on); // 打开LED
        }
    }

    public void readFromParcel(Parcel in) {
        // Reads back the single parcelable that writeToParcel writes.
        this.device = in.readParcelable(KwDevice.class.getClassLoader());
    }

    /**
     * @see android.os.Parcelable
     * @see KwBluetoothDevice#readFromParcel(Parcel in)
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.device, flags);
    }

}
