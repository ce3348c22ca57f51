package com.obvabex.fotalib.bluetooth;

/**
 * Events of the transport, delivered on the main thread.
 */
public interface BluetoothEventListener {
    void onBluetoothReady();

    /**
     * status is a BluetoothProfile connection state; BleManager reports only STATE_DISCONNECTED.
     */
    void onBluetoothConnectStatus(int status);

    void onReceive(byte[] data);

    void onSend(byte[] data);
}
