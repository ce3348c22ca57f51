/*
 * Logs the GATT SDK's messages under one tag. Unlike the upgrade library's log, it has no debug
 * switch and always writes.
 */
package com.obvabex.gattsdk.utils;

import android.util.Log;

/**
 * The GATT SDK's log, written to android.util.Log; byte arrays are logged as hex.
 */
public final class LogUtils {
    private static final String TAG = "obvabexGatt";

    public static void v(String msg) {
        Log.v(TAG, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void b(byte[] data) {
        b("", data);
    }

    public static void b(String msg, byte[] data) {
        StringBuilder hex = new StringBuilder(msg);
        if (data != null) {
            for (byte value : data) {
                // Each byte is printed as two upper-case hex digits and a space; msg "rx " with
                // bytes 0x0A, 0xFF gives "rx 0A FF ". Null data logs the message alone.
                hex.append(String.format("%02X ", value));
            }
        }
        Log.v(TAG, hex.toString());
    }
}
