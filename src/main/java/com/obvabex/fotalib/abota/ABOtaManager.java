/*
 * Sends OTA data through a listener callback instead of a transport of its own, dropping data
 * while the inherited pause flag is set; nextRun lets the owner trigger the next send step.
 */
package com.obvabex.fotalib.abota;

import com.obvabex.fotalib.manager.OtaManager;

public class ABOtaManager extends OtaManager {
    private final EventListener eventListener;

    public ABOtaManager(EventListener listener) {
        super(listener);
        eventListener = listener;
    }

    @Override
    protected void btSendData(byte[] data) {
        if(!isUpdatePause) {
            eventListener.sendOtaData(data);
        }
    }

    public void nextRun() {
        runDataSend();
    }

    public interface EventListener extends OtaManager.EventListener {
        void sendOtaData(byte[] data);
    }
}
