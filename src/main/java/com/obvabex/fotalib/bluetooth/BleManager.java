/*
 * Opens a BLE GATT connection to one device and brings it to the point where the upgrade can run.
 * Connecting starts service discovery, discovery enables notifications on the notify
 * characteristic, and a successful descriptor write reports ready. After that, send writes to the
 * write characteristic. The GATT callbacks arrive off the main thread and are re-posted to it, and
 * each event is dropped at run time if close has been called or no listener is set.
 */
package com.obvabex.fotalib.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.obvabex.fotalib.utils.LogUtils;

import java.util.UUID;

/**
 * BLE GATT link to the device: connects, discovers the upgrade service, enables notifications on
 * its notify characteristic and then reports ready. Notifications become onReceive, completed
 * writes onSend, and a link that drops while open onBluetoothConnectStatus. Every event reaches
 * the listener on the main thread.
 */
public class BleManager extends BluetoothManager {
    /**
     * The ae00 service holds the ae01 write and ae02 notify characteristics; 2902 is the standard
     * client characteristic configuration descriptor, whose write switches notifications on.
     */
    public static final UUID SERVICE_UUID = UUID.fromString("0000ae00-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE_UUID = UUID.fromString("0000ae01-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY_UUID = UUID.fromString("0000ae02-0000-1000-8000-00805f9b34fb");
    public static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Context context;
    private final BluetoothDevice device;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic writeCharacteristic;
    /**
     * Volatile because it is written by open and close on the caller's thread and read inside
     * runnables on the main thread.
     */
    private volatile boolean opened = false;

    public BleManager(Context context, BluetoothDevice device) {
        this.context = context;
        this.device = device;
    }

    @Override
    public void open() {
        opened = true;
        // autoConnect is false, so this is a direct connection attempt; every result comes back
        // through gattCallback.
        gatt = device.connectGatt(context, false, gattCallback);
    }

    @Override
    public void close() {
        // Cleared before disconnecting, so any event still queued on the main thread, including
        // the disconnect this causes, is dropped by post.
        opened = false;
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
    }

    @Override
    public boolean send(byte[] data) {
        // Returns false before services have been discovered, because writeCharacteristic is only
        // set in onServicesDiscovered.
        if (gatt == null || writeCharacteristic == null) {
            return false;
        }
        writeCharacteristic.setValue(data);
        return gatt.writeCharacteristic(writeCharacteristic);
    }

    /**
     * The check is made when the runnable runs on the main thread, not when it is posted, so a
     * close in between still suppresses the event.
     */
    private void post(Runnable event) {
        mainHandler.post(() -> {
            if (opened && eventListener != null) {
                event.run();
            }
        });
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            LogUtils.v("BleManager onConnectionStateChange status=" + status + " newState=" + newState);
            // A successful connect leads to discovery, and a disconnect is reported whatever its
            // status. Any other combination, such as a failed connect that is not reported as
            // disconnected, is ignored.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                post(() -> eventListener.onBluetoothConnectStatus(newState));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            BluetoothGattService service = g.getService(SERVICE_UUID);
            if (status != BluetoothGatt.GATT_SUCCESS || service == null) {
                LogUtils.v("BleManager upgrade service not found");
                return;
            }
            BluetoothGattCharacteristic notify = service.getCharacteristic(NOTIFY_UUID);
            writeCharacteristic = service.getCharacteristic(WRITE_UUID);
            // If either characteristic is missing or notifications cannot be enabled locally,
            // setup stops here and ready is never reported.
            if (notify == null || writeCharacteristic == null || !g.setCharacteristicNotification(notify, true)) {
                LogUtils.v("BleManager upgrade characteristics not usable");
                return;
            }
            BluetoothGattDescriptor descriptor = notify.getDescriptor(CLIENT_CONFIG_UUID);
            // Writing the enable value to the descriptor is the last setup step; onDescriptorWrite
            // turns its success into onBluetoothReady.
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            g.writeDescriptor(descriptor);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                post(() -> eventListener.onBluetoothReady());
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            // Copied on the callback thread because the characteristic's value can be replaced by
            // the next notification before the main thread runs the event.
            byte[] data = characteristic.getValue().clone();
            post(() -> eventListener.onReceive(data));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            byte[] data = characteristic.getValue();
            post(() -> eventListener.onSend(data));
        }
    };
}
