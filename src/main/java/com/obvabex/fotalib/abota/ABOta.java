/*
 * Adapts an ABOtaManager to the transport and listener set from outside. Frames the manager wants
 * to send go to the BluetoothManager's send, and its status and version events go to the
 * EventListener. Every upgrade call is handed unchanged to that single manager, so all upgrade
 * state lives in the manager and none lives here.
 */
package com.obvabex.fotalib.abota;

import com.obvabex.fotalib.bluetooth.BluetoothManager;
import com.obvabex.fotalib.bluetooth.EventListener;

/**
 * Runs the upgrade protocol of an ABOtaManager over the transport given by setSendCallback, and
 * passes its status and version events to the listener of setEventListener.
 */
public class ABOta implements ABOtaManager.EventListener {
    /**
     * Built with this as its listener while the object is still being constructed; until both
     * setters below have run, the null checks drop the manager's frames and events without error.
     */
    private final ABOtaManager manager = new ABOtaManager(this);
    private EventListener eventListener;
    private BluetoothManager sendCallback;

    public void setEventListener(EventListener listener) {
        eventListener = listener;
    }

    public void setSendCallback(BluetoothManager callback) {
        sendCallback = callback;
    }

    @Override
    public void sendOtaData(byte[] data) {
        if (sendCallback != null) {
            // The boolean that send returns is not used here.
            sendCallback.send(data);
        }
    }

    @Override
    public void onStatusChanged(int status, int code) {
        if (eventListener != null) {
            eventListener.onStatusChanged(status, code);
        }
    }

    @Override
    public void onReceiveVersion(int version) {
        if (eventListener != null) {
            eventListener.onReceiveVersion(version);
        }
    }

    public void setOtaData(byte[] data) {
        manager.setOtaData(data);
    }

    public void prepareToUpdate() {
        manager.prepareToUpdate();
    }

    public void startOTA() {
        manager.startOTA();
    }

    public void handleData(byte[] data) {
        manager.handleData(data);
    }

    public void nextRun() {
        manager.nextRun();
    }

    public boolean isUpdating() {
        return manager.isUpdating();
    }

    public void reset() {
        manager.reset();
    }
}
