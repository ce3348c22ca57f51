package com.obvabex.fotalib.bluetooth;

/**
 * Upgrade events: status 0 ready, 1 started, 2 progress (code = percent), 3 paused, 4 continued,
 * 5 finished, 6 failed (code = error); and the device's firmware version, four 4-bit fields.
 */
public interface EventListener {
    void onStatusChanged(int status, int code);

    /**
     * For example, version 0x1203 holds the fields 1, 2, 0 and 3.
     */
    void onReceiveVersion(int version);
}
