/*
 * Fires when the connect window runs out: it marks the device GATT_CONNECT_EXCEPTION, notifies
 * listeners, then calls closeGatt. Notifying must come first, because closeGatt drops the
 * listeners.
 */
package com.obvabex.gattsdk.gatt.bean;

import com.obvabex.gattsdk.utils.LogUtils;

import java.util.TimerTask;

public final class ConnectTimeoutTask  extends TimerTask {
    public final BaseKwDevice device;

    public ConnectTimeoutTask(BaseKwDevice device) {
        super();
        this.device = device;
    }
    @Override
    public final void run() {
        LogUtils.v(device.TAG+"startConnectTimer GATT_CONNECT_EXCEPTION");
        device.deviceStatus = BaseKwDevice.GATT_CONNECT_EXCEPTION;
        device.callbackDeviceGattConnectStatusListener();
        device.closeGatt();
    }
}
