/*
 * Callback that receives a connection status code together with the KwBluetoothDevice it belongs
 * to.
 */
package com.obvabex.gattsdk.gatt.listener;

import com.obvabex.gattsdk.gatt.KwBluetoothDevice;

/**
 * Intent: 设备连接状态监听类
 */

public interface OnDeviceGattConnectStatusListener {
    public void onDeviceGattConnectStatus(int status, KwBluetoothDevice aDevice);
}
