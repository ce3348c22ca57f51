/*
 * Static checks on the running Android version and on whether the Android 12 Bluetooth scan and
 * connect permissions are held.
 */
package com.obvabex.keyota;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

public class PermissionUtils {

    public static boolean isAndroidQOrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    public static boolean isAndroidROrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    public static boolean isAndroidSOrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }

    public static boolean isBluetoothScanAndConnectPermissionsGranted(Context context) {
        // Below Android 12 these are not runtime permissions, so the check passes.
        if (!isAndroidSOrAbove()) {
            return true;
        }
        // True only when both the scan and the connect permissions are granted.
        return ContextCompat.checkSelfPermission(
                context, Manifest.permission.BLUETOOTH_SCAN
        ) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(
                context, Manifest.permission.BLUETOOTH_CONNECT
        ) == PackageManager.PERMISSION_GRANTED;
    }
}
