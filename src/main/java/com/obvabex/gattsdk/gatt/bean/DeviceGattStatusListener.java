/*
 * Callback that receives a device's new GATT_* status code together with the device.
 */
package com.obvabex.gattsdk.gatt.bean;

public interface DeviceGattStatusListener {
    public void onStatusChanged(int status, BaseKwDevice aDevice);
}
