/*
 * Process-wide access point over a KwBluetoothGattManager: it forwards connect, disconnect and
 * close requests to that manager's client and adds or removes entries in its two listener lists.
 * The native library loads with the class, and the constructor runs native init before it fetches
 * the gatt manager. destroy takes the whole stack down in order: native exit, then listener and
 * receiver detachment, device closing and service unbinding, and finally both static instances are
 * cleared so the next getInstance builds fresh objects. After destroy, every method except
 * getInstance and destroy finds the gatt manager null and does nothing or returns false.
 */
package com.obvabex.gattsdk.manager;

import app.ble.gatt.GattManager;
import app.ble.gatt.KwBluetoothGattManager;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.obvabex.gattsdk.gatt.KwBluetoothBroadcastReceiver;
import com.obvabex.gattsdk.gatt.listener.OnDeviceEventListener;
import com.obvabex.gattsdk.gatt.listener.OnDeviceGattConnectStatusListener;
import com.obvabex.gattsdk.utils.LogUtils;

public class KwManager {

    static {
        // Runs once when the class loads, so the native init and exit methods are bound before the
        // constructor calls init.
        System.loadLibrary("obvabexGatt");
    }

    private final String VERSION_DATE = "20210326_1720";

    private final String TAG = "KwManager ";
    /**
     * volatile so the double-checked lock in getInstance hands other threads a fully constructed
     * object.
     */
    private static volatile KwManager instance = null;
    private KwBluetoothGattManager kwBluetoothGattManager = null;

    private KwManager(Context context) {
        LogUtils.v(TAG + VERSION_DATE);
        init();
        kwBluetoothGattManager = KwBluetoothGattManager.getInstance(context);
    }

    /**
     * Only the first call's context is used; later calls return the existing object and ignore
     * their argument until destroy clears it.
     */
    public static KwManager getInstance(Context context) {
        if (instance == null) {
            synchronized (KwManager.class) {
                if (instance == null) {
                    instance = new KwManager(context);
                }
            }
        }
        return instance;
    }

    public void closeAllDevices() {
        if (kwBluetoothGattManager != null && kwBluetoothGattManager.client != null) {
            kwBluetoothGattManager.client.closeAllDevices();
        }
    }

    private native void exit();

    public void destroy() {
        // Native exit runs first and unconditionally, even when the gatt manager is already gone.
        exit();
        if (kwBluetoothGattManager != null) {
            GattManager client = kwBluetoothGattManager.client;
            if (client != null) {
                LogUtils.v("KwGattManager destroy()");
                client.connectStatusListener = null;
                client.deviceEventListener = null;
                // 注销蓝牙广播接收器
                if (client.receiverRegistered) {
                    client.receiverRegistered = false;
                    KwBluetoothBroadcastReceiver receiver = client.receiver;
                    receiver.listener = null;
                    client.context.unregisterReceiver(receiver);
                    client.receiver = null;
                }
                client.closeAllDevices();
                // 解绑服务
                if (client.serviceBound) {
                    client.context.unbindService(client.serviceConnection);
                    client.serviceBound = false;
                }
                kwBluetoothGattManager.client = null;
            }
            if (kwBluetoothGattManager.ledListeners != null) {
                if (!kwBluetoothGattManager.ledListeners.isEmpty()) {
                    kwBluetoothGattManager.ledListeners.clear();
                }
                kwBluetoothGattManager.ledListeners = null;
            }
            if (kwBluetoothGattManager.gattStatusListeners != null) {
                if (!kwBluetoothGattManager.gattStatusListeners.isEmpty()) {
                    kwBluetoothGattManager.gattStatusListeners.clear();
                }
                kwBluetoothGattManager.gattStatusListeners = null;
            }
            // Clearing both static references makes each getInstance build new objects. A caller
            // still holding the old KwManager sees a null gatt manager, so its calls become
            // no-ops.
            KwBluetoothGattManager.instance = null;
            kwBluetoothGattManager = null;
        }
        instance = null;
    }

    public void disconnectDevice(BluetoothDevice bluetoothDevice) {

        if (kwBluetoothGattManager == null || bluetoothDevice == null) {
            LogUtils.v(TAG + "disconnectDevice failed is null");
            return;
        }
        // Returns quietly with a log line when the client has already been cleared by destroy.
        if (kwBluetoothGattManager.client != null) {
            kwBluetoothGattManager.client.disconnectDevice(bluetoothDevice);
        } else {
            LogUtils.v("KwBluetoothGattManager disconnectDevice failed is null");
        }
    }

    private native void init();

    public void registerOnDeviceEventListener(OnDeviceEventListener listener) {
        if (kwBluetoothGattManager != null) {
            // A listener is added only when the list exists and does not already contain it, so
            // registering twice leaves a single entry.
            if (kwBluetoothGattManager.ledListeners != null
                    && !kwBluetoothGattManager.ledListeners.contains(listener)) {
                kwBluetoothGattManager.ledListeners.add(listener);
            }
        }
    }

    public void registerRemoteDeviceConnectStatusListener(OnDeviceGattConnectStatusListener listener) {
        if (kwBluetoothGattManager != null) {
            if (kwBluetoothGattManager.gattStatusListeners != null
                    && !kwBluetoothGattManager.gattStatusListeners.contains(listener)) {
                kwBluetoothGattManager.gattStatusListeners.add(listener);
            }
        }
    }

    /**
     * Returns false when the manager, the device or the client is null. Otherwise it returns
     * whatever the client reports.
     */
    public boolean requestGattConnect(BluetoothDevice bluetoothDevice) {
        if (kwBluetoothGattManager == null || bluetoothDevice == null) {
            LogUtils.v(TAG + "requestGattConnect failed is null");
            return false;
        }
        if (kwBluetoothGattManager.client != null) {
            return kwBluetoothGattManager.client.requestGattConnect(bluetoothDevice);
        } else {
            LogUtils.v("KwBluetoothGattManager requestGattConnect failed is null");
        }
        return false;
    }

    public void unregisterOnDeviceEventListener(OnDeviceEventListener listener) {
        if (kwBluetoothGattManager != null) {
            // Removes the listener only if present; an unknown listener is ignored.
            if (kwBluetoothGattManager.ledListeners != null
                    && kwBluetoothGattManager.ledListeners.contains(listener)) {
                kwBluetoothGattManager.ledListeners.remove(listener);
            }
        }
    }

    public void unregisterRemoteDeviceConnectStatusListener(OnDeviceGattConnectStatusListener listener) {
        if (kwBluetoothGattManager != null) {
            if (kwBluetoothGattManager.gattStatusListeners != null
                    && kwBluetoothGattManager.gattStatusListeners.contains(listener)) {
                kwBluetoothGattManager.gattStatusListeners.remove(listener);
            }
        }
    }

}
