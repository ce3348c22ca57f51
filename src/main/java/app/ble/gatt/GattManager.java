/*
 * Tracks the BLE GATT connections this app opens and passes their status changes on to one outside
 * listener. Devices whose connection was requested wait in tempDevices until a GATT_CONNECTED
 * status moves them to connectedDevices, and onStatusChanged is where every list change and GATT
 * close happens. The constructor registers a Bluetooth broadcast receiver and then, on API 28 and
 * up, reconnects to bonded devices the system already reports as connected. Event callbacks such
 * as onOpenLedCallBack reach deviceEventListener only if one has been set.
 */
package app.ble.gatt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.IntentFilter;

import com.obvabex.gattsdk.gatt.KwBluetoothBroadcastReceiver;
import com.obvabex.gattsdk.gatt.KwDevice;
import com.obvabex.gattsdk.gatt.bean.BaseKwDevice;
import com.obvabex.gattsdk.gatt.bean.DeviceGattStatusListener;
import com.obvabex.gattsdk.gatt.listener.OnDeviceEventListener;
import com.obvabex.gattsdk.gatt.utils.KwBleUtil;
import com.obvabex.gattsdk.utils.LogUtils;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

import device.queue.ReadRunnable;

/**
 * Implements the device status and event listener interfaces so it can receive callbacks from each
 * KwDevice and its read queue, update its own lists, and then forward them.
 */
public final class GattManager implements ConnectStatusListener, DeviceGattStatusListener, OnDeviceEventListener {
    public DeviceGattStatusListener connectStatusListener;//传出去的监听对象
    public OnDeviceEventListener deviceEventListener;
    public boolean receiverRegistered = false;
    public KwBluetoothBroadcastReceiver receiver;
    public final Context context;
    /**
     * Devices that have reported GATT_CONNECTED; a device is added once and is removed only when a
     * disconnected status for it arrives.
     */
    public final LinkedList connectedDevices = new LinkedList();
    /**
     * Devices with a connect request in progress; requestGattConnect checks this list by MAC to
     * refuse a second request for the same device.
     */
    public final LinkedList tempDevices = new LinkedList();
    public boolean serviceBound = false;
    public final KwBleUtil bleUtil;
    public BluetoothAdapter bluetoothAdapter;
    public final BleServiceConnection serviceConnection = new BleServiceConnection(this);

    public GattManager(Context context) {
        this.context = context;
        this.bleUtil = new KwBleUtil();
        // Registration runs before the null check in initConnect, so the context passed in must
        // not be null.
        this.registerReceiver(this.bleUtil);
        this.initConnect();
    }

    public final void closeAllDevices() {
        BaseKwDevice device;

        if (this.connectedDevices != null && this.connectedDevices.size() > 0) {
            // iterate over a snapshot: onStatusChanged removes closed devices from the list
            Iterator iterator = new LinkedList(this.connectedDevices).iterator();
            while (iterator.hasNext()) {
                device = (BaseKwDevice) iterator.next();
                LogUtils.v("KwGattManager closeAllDevices name=" + device.getRemoteDeviceName() + " macAddress=" + device.getMacAddress());
                // Status 0 equals BluetoothGatt.STATE_DISCONNECTED, so each connected device is
                // told it disconnected, which closes its GATT and removes it from the list.
                this.onStatusChanged(0, device);
            }
        }

        if (this.tempDevices != null && this.tempDevices.size() > 0) {
            Iterator iterator = new LinkedList(this.tempDevices).iterator();
            while (iterator.hasNext()) {
                device = (BaseKwDevice) iterator.next();
                // Only pending devices still mid-connect are closed; ones already connected or
                // already disconnected are skipped.
                if (device != null && device.getDeviceStatus() != BaseKwDevice.GATT_CONNECTED && device.getDeviceStatus() != BluetoothGatt.STATE_DISCONNECTED) {
                    LogUtils.v("KwGattManager closeAllDevices tempDevices  name=" + device.getRemoteDeviceName() + " macAddress=" + device.getMacAddress());
                    this.onStatusChanged(BluetoothGatt.STATE_DISCONNECTED, device);
                }
            }
        }


    }

    public final void disconnectDevice(BluetoothDevice device) {
        BaseKwDevice bleDevice;
        // Both name and address must be present; a device whose name is null can't be matched and
        // falls to the failure log.
        if (device != null && device.getName() != null && device.getAddress() != null) {
            if (this.connectedDevices != null && this.connectedDevices.size() > 0) {
                // iterate over a snapshot: onStatusChanged removes closed devices from the list
                Iterator iterator = new LinkedList(this.connectedDevices).iterator();
                while (iterator.hasNext()) {
                    bleDevice = (BaseKwDevice) iterator.next();
                    LogUtils.v("KwGattManager closeAllDevices name=" + bleDevice.getRemoteDeviceName() + " macAddress=" + bleDevice.getMacAddress());
                    // A match needs the same name and the same MAC address, and both are compared
                    // case-sensitively, unlike the case-insensitive MAC lookup in
                    // getTempKwDeviceByMacaddress.
                    if (device.getName().equals(bleDevice.getRemoteDeviceName()) && bleDevice.getMacAddress().equals(device.getAddress())) {
                        this.onStatusChanged(BluetoothGatt.STATE_DISCONNECTED, bleDevice);
                    }
                }
            }

            if (this.tempDevices != null && this.tempDevices.size() > 0) {
                Iterator iterator = new LinkedList(this.tempDevices).iterator();
                while (iterator.hasNext()) {
                    bleDevice = (BaseKwDevice) iterator.next();
                    // Same filter as closeAllDevices, plus the name and MAC match, so only this
                    // device's in-progress connection is closed.
                    if (bleDevice != null && bleDevice.getDeviceStatus() != BaseKwDevice.GATT_CONNECTED && bleDevice.getDeviceStatus() != BluetoothGatt.STATE_DISCONNECTED && device.getName().equals(bleDevice.getRemoteDeviceName()) && bleDevice.getMacAddress().equals(device.getAddress())) {
                        LogUtils.v("KwGattManager closeAllDevices tempDevices  name=" + bleDevice.getRemoteDeviceName() + " macAddress=" + bleDevice.getMacAddress());
                        this.onStatusChanged(BluetoothGatt.STATE_DISCONNECTED, bleDevice);
                    }
                }
            }


        } else {
            LogUtils.v("KwGattManager disconnectDevice device is null disconnectDevice failed");
        }
    }

    public final void initConnect() {
        LogUtils.v("KwGattManager initConnect()");
        if (this.context == null) {
            return;
        } else {
            // The adapter is fetched only while it is null, so the bonded-device scan below runs
            // at most once per manager unless getAdapter returned null.
            if (this.bluetoothAdapter == null) {
                this.bluetoothAdapter = ((BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
                int SDK_INT = android.os.Build.VERSION.SDK_INT;
                LogUtils.v("KwGattManager initConnect SDK_INT=" + SDK_INT);
                if (SDK_INT >= 28) {
                    try {
                        // getConnectionState is looked up and called by reflection; if the lookup
                        // or the call throws, the catch below ends the whole scan.
                        Method connectionStateMethod = android.bluetooth.BluetoothAdapter.class.getDeclaredMethod("getConnectionState");
                        connectionStateMethod.setAccessible(true);
                        int state = (Integer) connectionStateMethod.invoke(this.bluetoothAdapter);
                        LogUtils.v("KwGattManager scanConnectedDeviceByMethod getConnectionState state=" + state);
                        // A state equal to BluetoothAdapter.STATE_CONNECTED means some profile is
                        // connected, so the bonded devices are checked one by one.
                        if (state == BluetoothAdapter.STATE_CONNECTED) {
                            Set devices = this.bluetoothAdapter.getBondedDevices();
                            LogUtils.v("KwGattManager scanConnectedDeviceByMethod getConnectionState getBondedDevices size:" + devices.size());
                            Iterator iterator = devices.iterator();
                            while (iterator.hasNext()) {
                                BluetoothDevice device = (BluetoothDevice) iterator.next();
                                // A device qualifies if its name passes isKwBLEDevice, or if name
                                // limiting is turned off, in which case every bonded device
                                // qualifies.
                                if (this.bleUtil.isKwBLEDevice(device.getName()) || !this.bleUtil.isLimitDeviceName()) {
                                    Method isConnectedMethod = android.bluetooth.BluetoothDevice.class.getDeclaredMethod("isConnected");
                                    connectionStateMethod.setAccessible(true);
                                    boolean isConnected = (Boolean) isConnectedMethod.invoke(device);
                                    LogUtils.v("KwGattManager scanConnectedDeviceByMethod getConnectionState connected:" + device.getName() + " isConnected=" + isConnected);
                                    // Only devices the system reports as connected get a GATT
                                    // connection request; the result of requestGattConnect is not
                                    // used here.
                                    if (isConnected) {
                                        this.requestGattConnect(device);
                                    }
                                } else {
                                    LogUtils.v("KwGattManager scanConnectedDeviceByMethod is not keDevices name=" + device.getName());
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Returns the result of connectDevice, or false when the device is null, already pending by
     * MAC, or the context is null.
     */
    public final boolean requestGattConnect(BluetoothDevice device) {
        if (device != null) {
            // Only pending devices are checked, so a device already in connectedDevices is not
            // refused here.
            BaseKwDevice bleDevice = this.getTempKwDeviceByMacaddress(device.getAddress());
            if (bleDevice == null) {
                KwDevice kwDevice = new KwDevice(device.getName(), device.getAddress());
                if (this.context != null) {
                    // This manager is registered as status listener and read-queue listener before
                    // connectDevice, so the callbacks from that connection come back to
                    // onStatusChanged and onOpenLedCallBack.
                    kwDevice.registerRemoteDeviceConnectStatusListener(this);
                    ReadRunnable readRunnable = kwDevice.gattCallback.eventQueue;
                    if (readRunnable != null)
                        readRunnable.deviceListener = this;
                    boolean isConnected = kwDevice.connectDevice(this.context, device);
                    // The device is added to the pending list whatever connectDevice returned; a
                    // later status change is what removes it.
                    this.tempDevices.add(kwDevice);
                    LogUtils.v("KwGattManager requestGattConnect mac = " + device.getAddress() + "isconnected" + isConnected);
                    return isConnected;
                } else {
                    LogUtils.v("KwGattManager requestGattConnect context is null");
                    return false;
                }
            } else {
                LogUtils.v("KwGattManager requestGattConnect device gatt has started connected");
                return false;
            }
        } else {
            LogUtils.v("KwGattManager requestGattConnect device is null");
            return false;
        }
    }

    public final BaseKwDevice getTempKwDeviceByMacaddress(String macaddress) {
        // Null or empty MAC returns null at once; otherwise the first pending device whose MAC
        // matches ignoring case is returned, so "aa:bb" finds a device stored as "AA:BB".
        if (macaddress != null && !macaddress.equalsIgnoreCase("")) {
            Iterator iterator;
            BaseKwDevice bleDevice;
            if (this.tempDevices != null) {
                iterator = this.tempDevices.iterator();

                while (iterator.hasNext()) {
                    bleDevice = (BaseKwDevice) iterator.next();
                    // Null entries are logged and skipped rather than ending the search.
                    if (bleDevice == null) {
                        LogUtils.v("KwGattManager getTempKwDeviceByMacaddress myKwDevice is null");
                    } else if (bleDevice.getMacAddress().equalsIgnoreCase(macaddress)) {
                        return bleDevice;
                    }
                }
            }


            return null;

        } else {
            LogUtils.v("KwGattManager getTempKwDeviceByMacaddress is null");
            return null;
        }
    }

    @Override
    public final void onOpenLedCallBack(int code, String message) {
        // With no listener set, the event is dropped.
        if (this.deviceEventListener != null) {
            LogUtils.v("KwGattManager onDeviceEventListener is not null1");
            this.deviceEventListener.onOpenLedCallBack(code, message);
        }

    }

    @Override
    public final void onStatusChanged(int status, BaseKwDevice device) {
        if (device == null) {
            LogUtils.v("KwGattManager onDeviceGattConnectStatus device is null");
            return;
        } else {
            LogUtils.v("KwGattManager device mac = " + device.getMacAddress() + "   ===>state = " + status);
            // On connect the device moves from pending to connected, then the final block forwards
            // the status.
            if (status == BaseKwDevice.GATT_CONNECTED) {
                if (!this.connectedDevices.contains(device)) {
                    this.connectedDevices.add(device);
                }

                if (this.tempDevices.contains(device)) {
                    this.tempDevices.remove(device);
                }

                LogUtils.v("KwGattManager device mac GATT_CONNECTED=devices size " + this.connectedDevices.size());
            } else if (status == BluetoothGatt.STATE_DISCONNECTED) {
                // A pending device is dropped and has its GATT closed too.
                if (this.tempDevices.contains(device)) {
                    this.tempDevices.remove(device);
                    device.unregisterRemoteDeviceConnectStatusListener(this);
                    device.closeGatt();
                }

                // For a connected device the listener hears the disconnect before the GATT is
                // closed, and the early return keeps the final block from notifying it twice.
                if (this.connectedDevices.contains(device)) {
                    if (this.connectStatusListener != null) {
                        this.connectStatusListener.onStatusChanged(status, device);
                    }

                    // Checked again because the listener call just before it may have changed the
                    // list.
                    if (this.connectedDevices.contains(device)) {
                        this.connectedDevices.remove(device);
                        device.unregisterRemoteDeviceConnectStatusListener(this);
                        device.closeGatt();
                    }

                    return;
                }
            } else if (status == BaseKwDevice.GATT_CONNECT_EXCEPTION && this.tempDevices.contains(device)) {
                this.tempDevices.remove(device);
            }
        }

        // Reached for every status except a disconnect of a connected device, including statuses
        // this method doesn't otherwise handle, which are forwarded unchanged.
        if (this.connectStatusListener != null) {
            this.connectStatusListener.onStatusChanged(status, device);
        }

    }

    public final void registerReceiver(KwBleUtil util) {
        // The flag makes repeat calls do nothing, so the receiver is registered at most once per
        // manager.
        if (!this.receiverRegistered) {
            this.receiver = new KwBluetoothBroadcastReceiver(util);
            // Setting this manager as the receiver's listener routes the receiver's events back
            // into this manager.
            this.receiver.listener = this;
            IntentFilter intentFilter = new IntentFilter();


            intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);//bluetooth state change broadcast
            // Also listens for input-profile connection changes, given here as a raw action
            // string.
            intentFilter.addAction("android.bluetooth.input.profile.action.CONNECTION_STATE_CHANGED");

            this.context.registerReceiver(this.receiver, intentFilter);
            this.receiverRegistered = true;
        }

    }


    /**
     * Replaces any earlier listener; passing null stops event forwarding.
     */
    public final void setDeviceEventListener(OnDeviceEventListener listener) {
        this.deviceEventListener = listener;
    }

    /**
     * Replaces any earlier listener; with null, status changes still update the lists but are not
     * passed on.
     */
    public final void setConnectStatusListener(DeviceGattStatusListener connectStatusListener) {
        this.connectStatusListener = connectStatusListener;
    }
}
