/*
 * Reacts to system Bluetooth broadcasts for the SDK's GATT layer. Adapter state changes are only
 * logged. Input-profile connection changes are filtered by device and then forwarded to the
 * GattManager held in listener. A connect event asks the manager to open a GATT connection. A
 * disconnect event removes the device from the manager's pending and connected collections,
 * reports status 0 to the manager's status listener and closes the device's GATT. The KwBleUtil
 * given at construction decides which device names are accepted.
 */
package com.obvabex.gattsdk.gatt;

import app.ble.gatt.ConnectStatusListener;
import app.ble.gatt.GattManager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obvabex.gattsdk.gatt.bean.BaseKwDevice;
import com.obvabex.gattsdk.gatt.bean.DeviceGattStatusListener;
import com.obvabex.gattsdk.gatt.utils.KwBleUtil;
import com.obvabex.gattsdk.utils.LogUtils;

import java.util.AbstractCollection;

public class KwBluetoothBroadcastReceiver extends BroadcastReceiver {

    /**
     * Must hold a GattManager when set, because onReceive casts it to that type. While it is null,
     * connection events are filtered and logged but nothing is forwarded.
     */
    public ConnectStatusListener listener;
    public final KwBleUtil bleUtil;

    public KwBluetoothBroadcastReceiver(KwBleUtil bleUtil) {
        super();
        this.bleUtil = bleUtil;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {

        // A null context or intent, or a null or empty action, ends the call after a log line.
        if (context == null || intent == null) {
            LogUtils.v("BluetoothReciver onReceive null");
            return;
        }

        String action = intent.getAction();
        if (action == null || action.equalsIgnoreCase("")) {
            LogUtils.v("BluetoothReciver onReceive action is null");
            return;
        }
        LogUtils.v("BluetoothReciver onReceive action: " + action);

        /**
         * 监听蓝牙adapter状态
         * state = BluetoothAdapter.STATE_OFF, BluetoothAdapter.STATE_ON,BluetoothAdapter.STATE_TURNING_OFF,BluetoothAdapter.STATE_TURNING_ON
         */
        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            // ERROR is the fallback when the extra is absent. The value is only logged.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            LogUtils.v("BluetoothReciver onReceive BluetoothAdapter state=" + state);
        }
        /**
         * 监听每个设备的连接过程
         * state = BluetoothProfile.STATE_CONNECTED = 2; BluetoothProfile.STATE_DISCONNECTED = 0
         * BluetoothProfile.INPUT_DEVICE;
         */
        else if ("android.bluetooth.input.profile.action.CONNECTION_STATE_CHANGED".equals(action)) {
            // The state is read with the headset extra key. If the extra is absent, -1 is
            // returned, which matches neither the connected nor the disconnected branch below.
            int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, -1);
            LogUtils.v("BluetoothReciver onReceive CONNECTION_STATE_CHANGED state= " + state);

            BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (btDevice == null) {
                LogUtils.i("BluetoothReciver onReceive btDevice == null");
                return;
            }

            // A device without an address or a name is dropped here, so the later steps can call
            // getAddress and getName without null checks.
            if (btDevice.getAddress() == null) {
                LogUtils.v("BluetoothReciver onReceive btDevice.getAddress() == null");
                return;
            }

            if (btDevice.getName() == null) {
                LogUtils.v("BluetoothReciver onReceive btDevice.getName() == null");
                return;
            }

            // The name filter rejects a device only when both conditions hold: its name is not
            // recognised and name limiting is on. With limiting off, any named device passes.
            if (!bleUtil.isKwBLEDevice(btDevice.getName()) && bleUtil.isLimitDeviceName()) {
                LogUtils.i("BluetoothReciver onReceive is not KwBLEDevice ");
                return;
            }

            // Only Low Energy devices continue. Classic and dual-mode types stop here.
            if (btDevice.getType() != BluetoothDevice.DEVICE_TYPE_LE) {
                LogUtils.v("BluetoothReciver onReceive device isn't Low Energy  ble");
                return;
            }

            if (state == BluetoothHeadset.STATE_CONNECTED) {
                LogUtils.v("BluetoothReciver onReceive ready  requestConnectGatt");
            } else if (state == BluetoothHeadset.STATE_DISCONNECTED) {
                LogUtils.v("BluetoothReciver onReceive disConnected");
            }

            if (this.listener != null) {
                GattManager gattManager = (GattManager) this.listener;
                LogUtils.v("KwGattManager onRemoteDeviceConnectStatus status=" + state + " macAddress="
                        + btDevice.getAddress() + " name=" + btDevice.getName());
                // Connected (2) starts a GATT connect and disconnected (0) runs the cleanup below.
                // Any other state, such as connecting, does nothing more.
                if (state != BluetoothHeadset.STATE_DISCONNECTED) {
                    if (state == BluetoothHeadset.STATE_CONNECTED) {
                        gattManager.requestGattConnect(btDevice);
                    }
                } else {
                    // A device that is still waiting to connect is first taken out of the pending
                    // tempDevices list.
                    BaseKwDevice connectingDevice = gattManager.getTempKwDeviceByMacaddress(btDevice.getAddress());
                    if (connectingDevice != null && gattManager.tempDevices.contains(connectingDevice)) {
                        gattManager.tempDevices.remove(connectingDevice);
                    }

                    // 按mac地址查找已连接的设备
                    String address = btDevice.getAddress();
                    BaseKwDevice kwDevice = null;
                    // The connected device is matched by MAC address, ignoring case, and the first
                    // match is used. Null entries in the collection are skipped.
                    if (address != null && !address.equalsIgnoreCase("")) {
                        AbstractCollection connectedDevices = gattManager.connectedDevices;
                        if (connectedDevices != null) {
                            for (BaseKwDevice item : (AbstractCollection<BaseKwDevice>) connectedDevices) {
                                if (item == null) {
                                    LogUtils.v("KwGattManager getKwDeviceByMacAddress myKwDevice is null");
                                    continue;
                                }
                                if (item.getMacAddress().equalsIgnoreCase(address)) {
                                    kwDevice = item;
                                    break;
                                }
                            }
                        }
                    } else {
                        LogUtils.v("KwGattManager getKwDeviceByMacaddress is null");
                    }

                    if (kwDevice != null) {
                        DeviceGattStatusListener statusListener = gattManager.connectStatusListener;
                        if (statusListener != null) {
                            // Status 0 is reported before the removal below, so the device is
                            // still in connectedDevices while the listener runs.
                            statusListener.onStatusChanged(0, kwDevice);
                        }
                        // Removal, unregistering the manager as status listener, and closeGatt run
                        // only while the device is still in connectedDevices.
                        if (gattManager.connectedDevices.contains(kwDevice)) {
                            gattManager.connectedDevices.remove(kwDevice);
                            kwDevice.unregisterRemoteDeviceConnectStatusListener(gattManager);
                            kwDevice.closeGatt();
                        }
                    }
                }
            }
        }

    }
}
