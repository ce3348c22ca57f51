/*
 * Holds one remote device's name, MAC address and GATT connection status, reports each status
 * change to registered listeners, and hands LED commands to a write queue. connect starts a 15 s
 * timeout. If cancelConnectTimeOut does not run first, ConnectTimeoutTask reports
 * GATT_CONNECT_EXCEPTION and calls closeGatt. openLed has native code fill a fresh
 * WriteObvabexData and, if that succeeds, adds it to writeRunnable's pending queue under its lock
 * and signals the writer. closeGatt tears this down: it cancels the timeout, drops the listeners,
 * stops and empties both write queues, and releases the runnable and thread references. Only the
 * name, MAC and status are carried through a Parcel.
 */
package com.obvabex.gattsdk.gatt.bean;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.obvabex.gattsdk.gatt.runnable.bean.ReadObvabexData;
import com.obvabex.gattsdk.gatt.runnable.bean.WriteObvabexData;
import com.obvabex.gattsdk.utils.LogUtils;
import device.listener.RemoteDeviceNotifyListener;
import device.queue.WriteRunnable;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Timer;

/**
 * 使用gatt的设备类
 */
public class BaseKwDevice implements Serializable,Parcelable,RemoteDeviceNotifyListener {
    protected  String TAG = "BaseKwDevice ";
    protected String remoteDeviceName = "";// 设备显示名
    protected String macAddress = "";// 设备mac
    protected BluetoothGattCharacteristic writeCharacteristic = null;// 写的char
    protected BluetoothGatt bluetoothGatt = null;
    /**
     * Holds the last object built by initWriteData; openLed fills it and queues it, so each call
     * replaces it.
     */
    protected WriteObvabexData tempWriteObvabexData = null;
    protected WriteRunnable writeRunnable = null;
    protected Thread writeThread = null;


    /**
     * The pending connect timeout, or null when none is scheduled; startConnectTimer and
     * cancelConnectTimeOut keep at most one alive.
     */
    private Timer connectTimer = null;
    /**
     * 15000 ms from connect until ConnectTimeoutTask fires.
     */
    private final int GATT_CONNECT_TIME = 15 * 1000;
    private LinkedList<DeviceGattStatusListener> onDeviceGattConnectStatusListeners = null;
    /**
     * Status codes run from -1 for a failed or timed-out connection up to 5 for connected;
     * deviceStatus holds the current code, and listeners receive it.
     */
    public final static int GATT_CONNECT_EXCEPTION = -1;
    public final static int GATT_DISCONNECTED = 0;
    public final static int GATT_CONNECTING = 1;
    public final static int GATT_DISCOVERING_SERVICES = 2;
    public final static int GATT_DISCOVERED_SERVICES = 3;
    public final static int GATT_ENABLING_NOTIFY = 4;
    public final static int GATT_CONNECTED = 5;
    protected int deviceStatus = GATT_DISCONNECTED;

    public BaseKwDevice() {

    }

    private void startConnectTimer() {
        // Cancelling first means a repeated connect restarts the 15 s window rather than leaving
        // an older timer to fire as well.
        cancelConnectTimeOut();
        // A daemon timer thread does not keep the process alive on its own.
        connectTimer = new Timer(true);
        connectTimer.schedule(new ConnectTimeoutTask(BaseKwDevice.this), GATT_CONNECT_TIME);
    }

    /**
     * 设备状态回调
     */
    public void callbackDeviceGattConnectStatusListener() {
        // No listener was ever registered, or closeGatt already dropped the list.
        if (onDeviceGattConnectStatusListeners == null) {
            return;
        }
        // Listeners run on whichever thread changed the status, including the timer thread when a
        // timeout fires.
        for (DeviceGattStatusListener deviceGattConnectStatusListener : onDeviceGattConnectStatusListeners) {
            if (deviceGattConnectStatusListener != null) {
                deviceGattConnectStatusListener.onStatusChanged(deviceStatus, BaseKwDevice.this);
            }
        }
    }


    /**
     * The timeout starts before GATT_CONNECTING is reported, so listeners see connecting first and
     * then an exception 15 s later if nothing cancels the timer; the method returns false.
     */
    public boolean connect(Context mContext, BluetoothDevice device, boolean autoConnect) {
        startConnectTimer();
        LogUtils.v(TAG+"connect "+device.getName()+"  "+autoConnect+"  ");
        deviceStatus = GATT_CONNECTING;
        callbackDeviceGattConnectStatusListener();
        return false;
    }
    /**
     * 取消连接超时
     */
    public void cancelConnectTimeOut() {
        if (connectTimer != null) {
            connectTimer.cancel();
            connectTimer = null;
        }
    }

    public void closeGatt() {
        cancelConnectTimeOut();
        // An empty list is left in place, while a non-empty one is cleared and set to null, so
        // later status callbacks reach no one until a listener is registered again.
        if (onDeviceGattConnectStatusListeners != null && onDeviceGattConnectStatusListeners.size() > 0) {
            onDeviceGattConnectStatusListeners.clear();
            onDeviceGattConnectStatusListeners = null;
        }
        if (writeRunnable != null) {
            // Clearing running lets the write loop exit before its queues are emptied below.
            writeRunnable.running = false;
            if (writeRunnable.pendingData != null) {
                synchronized (writeRunnable.pendingData) {
                    if (writeRunnable.pendingData != null && !writeRunnable.pendingData.isEmpty()) {
                        writeRunnable.pendingData.clear();
                    }
                }
            }
            //清空已发送队列
            if (writeRunnable.sentData != null) {
                synchronized (writeRunnable.sentData) {
                    if (writeRunnable.sentData != null && !writeRunnable.sentData.isEmpty()) {
                        // Each sent entry is destroyed before it is removed, so its write timeout
                        // timer is cancelled and cannot fire after the close.
                        Iterator<WriteObvabexData> it = writeRunnable.sentData.iterator();
                        while (it.hasNext()) {
                            WriteObvabexData value = it.next();
                            value.destroy();
                            it.remove();
                        }
                        writeRunnable.sentData.clear();
                    }
                }
            }
            // The lock and condition are dropped here; openLed cannot reach them afterwards
            // because it checks writeRunnable, which is cleared below.
            if(writeRunnable.lock!=null){
                writeRunnable.lock = null;
            }
            if(writeRunnable.notEmpty!=null){
                writeRunnable.notEmpty = null;
            }
        }
        writeRunnable = null;
        writeThread = null;

    }
    public int getDeviceStatus() {
        return deviceStatus;
    }

    public String getRemoteDeviceName() {
        return remoteDeviceName;
    }

    public String getMacAddress() {
        return macAddress;
    }


    /**
     * Data is queued only when the native call fills it and a write runnable is set; closeGatt
     * drops the runnable.
     */
    public void openLed(int openLed) {
        // A new object on each call keeps an entry already queued from being overwritten by the
        // next native fill.
        initWriteData();
        boolean success = openLed(tempWriteObvabexData, openLed);
        if (success && writeRunnable != null) {
            // 加入待发送队列并唤醒写线程
            writeRunnable.lock.lock();
            writeRunnable.pendingData.add(tempWriteObvabexData);
            // Signal while holding lock, as the condition requires.
            writeRunnable.notEmpty.signal();
            writeRunnable.lock.unlock();
        }
    }
    public void initWriteData(){
        tempWriteObvabexData = new WriteObvabexData(null, macAddress, remoteDeviceName);
    }
    /**
     * Native code fills aData for the requested LED state and returns whether it did; openLed
     * queues the data only on true.
     */
    public static native boolean openLed(WriteObvabexData aData, int openLed);

    /**
     * Native parser that turns bytes received from the device into aData; nothing in this class
     * calls it.
     */
    public static native boolean parseData(ReadObvabexData aData, byte[] aValue);


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields must be written in the same order readFromParcel reads them: name, MAC, status.
        // The GATT handles, listeners and write runnable are not written, so a copy rebuilt from a
        // Parcel starts with them null.
        dest.writeString(remoteDeviceName);
        dest.writeString(macAddress);
        dest.writeInt(deviceStatus);
    }

    public void readFromParcel(Parcel in) {
        remoteDeviceName = in.readString();
        macAddress = in.readString();
        deviceStatus = in.readInt();
    }
    //必须定义一个大写的CREATOR属性，供给序列化的时候，通过该对象的定制发序列化过程。
    public static final Creator<BaseKwDevice> CREATOR = new BaseKwDeviceCreator();
    public BaseKwDevice(Parcel in) {
        readFromParcel(in);
    }
    public void registerRemoteDeviceConnectStatusListener(
            DeviceGattStatusListener onDeviceGattConnectStatusListener) {
        // The list is created on the first non-null listener, and contains keeps duplicates out. A
        // null listener adds nothing while no list exists; once a list exists, a null entry can be
        // added, but callbacks skip it.
        if (onDeviceGattConnectStatusListeners == null&&onDeviceGattConnectStatusListener!=null) {
            LogUtils.v(TAG+"registerRemoteDeviceConnectStatusListener null  ");
            onDeviceGattConnectStatusListeners = new LinkedList<DeviceGattStatusListener>();
        }
        if (onDeviceGattConnectStatusListeners != null) {
            LogUtils.v(TAG+"registerRemoteDeviceConnectStatusListener !=null  ");
            // 已经有了不注册了
            if (onDeviceGattConnectStatusListeners
                    .contains(onDeviceGattConnectStatusListener)) {

            } else {
                LogUtils.v(TAG+"registerRemoteDeviceConnectStatusListener add  ");
                onDeviceGattConnectStatusListeners.add(onDeviceGattConnectStatusListener);
            }
        }
    }

    public void unregisterRemoteDeviceConnectStatusListener(
            DeviceGattStatusListener onDeviceGattConnectStatusListener) {
        // If no list exists yet, an empty one is created first, so the removal below finds nothing
        // to remove.
        if (onDeviceGattConnectStatusListeners == null&&onDeviceGattConnectStatusListener!=null) {
            onDeviceGattConnectStatusListeners = new LinkedList<DeviceGattStatusListener>();
        }
        if (onDeviceGattConnectStatusListeners != null) {
            if (onDeviceGattConnectStatusListeners.contains(onDeviceGattConnectStatusListener)) {
                onDeviceGattConnectStatusListeners.remove(onDeviceGattConnectStatusListener);
            }
        }
    }

    public void registerOnRemoteDeviceNotifyListener(RemoteDeviceNotifyListener onRemoteDeviceNotifyListener) {

    }
}
