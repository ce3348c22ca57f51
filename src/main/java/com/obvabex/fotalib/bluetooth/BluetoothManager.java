package com.obvabex.fotalib.bluetooth;

/**
 * The transport the upgrade runs over.
 */
public abstract class BluetoothManager {
    protected BluetoothEventListener eventListener;

    /**
     * Set before open; BleManager drops every event while this is null.
     */
    public void setEventListener(BluetoothEventListener listener) {
        eventListener = listener;
    }

    public abstract void open();

    public abstract void close();

    /**
     * Starts one write; its completion is reported through onSend.
     */
    public abstract boolean send(byte[] data);
}
