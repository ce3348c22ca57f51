/*
 * Holds one remote GATT device: its name, MAC address, connection status, the Android
 * BluetoothGatt, and the callback with its task queues. connectDevice opens the connection using
 * that callback. The status setters move deviceStatus through connecting, connected, service
 * discovery, enabling notifications and ready. Each setter stores the new value and then calls
 * callbackDeviceGattConnectStatusListener. closeGatt tears everything down and drops the callback,
 * and a later connectDevice builds a new one. startWriteThread starts a single writer thread and
 * points the callback and its event queue at it.
 */
package com.obvabex.gattsdk.gatt;

import app.ble.gatt.DeviceStatusCallback;
import app.ble.gatt.KwBluetoothGattCallback;
import app.ble.gatt.KwDeviceCreator;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import device.listener.RemoteDeviceNotifyListener;
import device.queue.ReadRunnable;
import device.queue.WriteRunnable;
import obvezo.BaseGattTask;

import com.obvabex.gattsdk.gatt.bean.BaseKwDevice;
import com.obvabex.gattsdk.utils.LogUtils;

import java.util.Iterator;
import java.util.LinkedList;

public class KwDevice extends BaseKwDevice implements DeviceStatusCallback, Parcelable {

    public static final Parcelable.Creator<KwDevice> CREATOR = new KwDeviceCreator();

    /**
     * This is the handle returned by connectGatt, and closeGatt closes it and sets it to null. It
     * is separate from the inherited bluetoothGatt, which onGattReady fills in.
     */
    public BluetoothGatt gatt = null;
    /**
     * Created by the no-argument constructor or later by connectDevice. closeGatt sets it to null.
     */
    public KwBluetoothGattCallback gattCallback = null;

    /**
     * The callback is created and wired up before the listeners are registered.
     */
    public KwDevice() {
        TAG = "KwDevice ";

        createGattCallback();

        this.registerOnRemoteDeviceNotifyListener(this);
    }

    /**
     * Creates the GATT callback, points it at this device and registers it for status changes.
     */
    private void createGattCallback() {
        gattCallback = new KwBluetoothGattCallback();
        gattCallback.setKwDevice(this);

        this.registerRemoteDeviceConnectStatusListener(gattCallback);
    }

    /**
     * 解析序列化对象
     */
    public KwDevice(Parcel in) {
        // This path skips the no-argument constructor, so no callback is created and no notify
        // listener is registered. connectDevice creates the callback when it is first needed.
        readFromParcel(in);
    }


    public KwDevice(String remoteDeviceName, String macAddress) {
        // Runs the no-argument constructor first, so the callback and listener registrations exist
        // before the name and address are set.
        this();
        this.remoteDeviceName = remoteDeviceName;
        this.macAddress = macAddress;
    }


    public final boolean connectDevice(Context context, BluetoothDevice btDevice) {
        // closeGatt dropped the callback: a new one is wired up as in the constructor.
        if (gattCallback == null) {
            createGattCallback();
        }
        // connect runs before connectGatt, which is called with autoConnect false. The result is
        // true when Android returned a BluetoothGatt handle, not when the link is established.
        connect(context, btDevice, false);

        gatt = btDevice.connectGatt(context, false, gattCallback);
        if (gatt != null) {
            LogUtils.v(TAG + "requestConnectGatt success name=" + btDevice.getName() + ",macAddress=" + btDevice.getAddress());
            return true;
        } else {
            return false;
        }
    }

    /**
     * device status connected
     */
    public final void setConnected() {
        deviceStatus = BluetoothProfile.STATE_CONNECTED;
        callbackDeviceGattConnectStatusListener();
    }


    public final void setConnectFailed() {
        deviceStatus = 4;
        callbackDeviceGattConnectStatusListener();
    }

    public final void setConnecting() {
        deviceStatus = BluetoothProfile.STATE_CONNECTING;
        callbackDeviceGattConnectStatusListener();
    }

    public final void setDisconnecting() {
        deviceStatus = BluetoothProfile.STATE_DISCONNECTING;
        callbackDeviceGattConnectStatusListener();
    }

    public final void setDisconnected() {
        deviceStatus = BluetoothProfile.STATE_DISCONNECTED;
        callbackDeviceGattConnectStatusListener();
    }

    public final void setServicesDiscovered() {
        deviceStatus = GATT_DISCOVERED_SERVICES;
        callbackDeviceGattConnectStatusListener();
    }

    public final void onNotifyCharacteristicFound() {
        deviceStatus = GATT_ENABLING_NOTIFY;
        callbackDeviceGattConnectStatusListener();
    }

    public final void onGattReady(BluetoothGatt gatt) {
        // The ready handle is stored and the connect timeout cancelled before the listener
        // callback, so the timeout is already cancelled when GATT_CONNECTED is reported.
        this.bluetoothGatt = gatt;
        // 5: gatt 已就绪
        deviceStatus = GATT_CONNECTED;
        this.cancelConnectTimeOut();
        callbackDeviceGattConnectStatusListener();
    }


    @Override
    public final void closeGatt() {
        // The base class cleanup runs first. The status is then set to disconnected without
        // calling the status listeners.
        super.closeGatt();
        LogUtils.v(TAG + "closeGatt name=" + remoteDeviceName + " macAddress=" + macAddress);

        deviceStatus = BluetoothProfile.STATE_DISCONNECTED;

        if (gatt != null) {
            gatt.close();
            gatt = null;
        }

        // The write and listener links on the callback and its event queue are cleared, and the
        // queue's running flag is set to false before its task lists are emptied.
        if (gattCallback != null) {
            if (gattCallback.writeCallback != null) {
                gattCallback.writeCallback = null;
            }
            if (gattCallback.listener != null) {
                gattCallback.listener = null;
            }
            ReadRunnable eventQueue = gattCallback.eventQueue;
            if (eventQueue != null) {
                if (eventQueue.writeListener != null) {
                    eventQueue.writeListener = null;
                }
                if (eventQueue.deviceListener != null) {
                    eventQueue.deviceListener = null;
                }
                eventQueue.running = false;

                // 取消并清空所有排队的任务
                LinkedList pendingTasks = eventQueue.taskQueue;
                if (pendingTasks != null) {
                    // The lock is the list object read just above. Each task is cancelled before
                    // it is removed, so every queued task gets a cancelTimer() call.
                    synchronized (pendingTasks) {
                        if (eventQueue.taskQueue != null && !eventQueue.taskQueue.isEmpty() && eventQueue.taskQueue.size() > 0) {
                            Iterator iterator = eventQueue.taskQueue.iterator();
                            while (iterator.hasNext()) {
                                BaseGattTask task = (BaseGattTask) iterator.next();
                                if (task != null) {
                                    task.cancelTimer();
                                }
                                iterator.remove();
                            }
                            eventQueue.taskQueue.clear();
                        }
                    }
                }

                // Running tasks get the same pass as pending ones: each timer is cancelled and the
                // task removed.
                LinkedList runningTasks = eventQueue.runningTasks;
                if (runningTasks != null) {
                    synchronized (runningTasks) {
                        if (eventQueue.runningTasks != null && !eventQueue.runningTasks.isEmpty()) {
                            Iterator iterator = eventQueue.runningTasks.iterator();
                            while (iterator.hasNext()) {
                                ((BaseGattTask) iterator.next()).cancelTimer();
                                iterator.remove();
                            }
                            eventQueue.runningTasks.clear();
                        }
                    }
                }

                // Queued data is discarded without any per-item step.
                LinkedList dataQueue = eventQueue.dataQueue;
                if (dataQueue != null) {
                    synchronized (dataQueue) {
                        if (eventQueue.dataQueue != null && !eventQueue.dataQueue.isEmpty()) {
                            eventQueue.dataQueue.clear();
                        }
                    }
                }

                // Dropping the queue here and the callback below means the next connectDevice
                // builds both fresh.
                gattCallback.eventQueue = null;
            }
            // After this line gattCallback is null. Any later method that uses it, such as
            // startWriteThread, throws NullPointerException.
            gattCallback = null;
        }

    }

    @Override
    public final void readFromParcel(Parcel in) {
        // Fields are read in the same order writeToParcel writes them: name, MAC address, status.
        // Changing one side requires the same change on the other.
        remoteDeviceName = in.readString();
        macAddress = in.readString();
        deviceStatus = in.readInt();
    }

    /**
     * @see android.os.Parcelable
     * @see KwDevice#readFromParcel(Parcel in)
     */
    @Override
    public final void writeToParcel(Parcel dest, int flags) {

        dest.writeString(this.remoteDeviceName);
        dest.writeString(this.macAddress);
        dest.writeInt(this.deviceStatus);
    }

    /**
     * 启动写线程
     */
    public final void startWriteThread(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // The characteristic is updated on every call. The runnable and thread are created only
        // while writeRunnable is null, so later calls keep the existing writer with its original
        // gatt and characteristic.
        this.writeCharacteristic = characteristic;

        if (writeRunnable == null) {
            writeRunnable = new WriteRunnable(gatt, characteristic);

            // The callback, and its event queue when present, are pointed at the new writer.
            // closeGatt clears both links again.
            gattCallback.writeCallback = writeRunnable;
            ReadRunnable eventQueue = gattCallback.eventQueue;
            if (eventQueue != null) {
                eventQueue.writeListener = writeRunnable;
            }

            writeThread = new Thread(writeRunnable);
            writeThread.start();
        }
    }

    @Override
    public final void registerOnRemoteDeviceNotifyListener(RemoteDeviceNotifyListener listener) {
        // Delegates unchanged to the base class. The no-argument constructor uses it to register
        // this device itself.
        super.registerOnRemoteDeviceNotifyListener(listener);
    }
}
