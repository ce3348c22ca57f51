/*
 * Callback that reports an LED open result as a flag and the device's MAC address.
 */
package com.obvabex.gattsdk.gatt.listener;

public interface OnDeviceEventListener {

    public void onOpenLedCallBack(int flag, String aMacAddress);

}
