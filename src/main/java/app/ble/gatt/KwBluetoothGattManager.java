/*
 * Process-wide holder that owns one GattManager, keeps a list of connected KwBluetoothDevice
 * wrappers and forwards GattManager's callbacks to registered listeners. The constructor registers
 * this object with the client for both connection status and LED events. Status changes update
 * connectedDevices before each status listener is called, and LED results are passed to every LED
 * listener. Instances come from getInstance, which builds one on the first call.
 */
package app.ble.gatt;

import android.content.Context;

import com.obvabex.gattsdk.gatt.KwBluetoothDevice;
import com.obvabex.gattsdk.gatt.bean.BaseKwDevice;
import com.obvabex.gattsdk.gatt.bean.DeviceGattStatusListener;
import com.obvabex.gattsdk.gatt.listener.OnDeviceEventListener;
import com.obvabex.gattsdk.gatt.listener.OnDeviceGattConnectStatusListener;
import com.obvabex.gattsdk.utils.LogUtils;

import java.util.LinkedList;

final public class KwBluetoothGattManager implements DeviceGattStatusListener, OnDeviceEventListener {
    /**
     * volatile, so the double-checked creation in getInstance publishes a fully built instance to
     * other threads.
     */
    public static volatile KwBluetoothGattManager instance;
    public GattManager client;
    public final LinkedList connectedDevices = new LinkedList<KwBluetoothDevice>();
    public LinkedList gattStatusListeners = new LinkedList<OnDeviceGattConnectStatusListener>();
    public LinkedList ledListeners = new LinkedList<OnDeviceEventListener>();
    public KwBluetoothGattManager(Context context){
        client = new GattManager(context);
        client.setConnectStatusListener(this);
        client.setDeviceEventListener(this);
    }

    @Override
    public void onOpenLedCallBack(int flag, String message) {
        // LED results go to each non-null listener in list order while the list's monitor is held.
        if(ledListeners != null) {
            synchronized (ledListeners) {
                for (Object obj : ledListeners) {
                    if (obj != null) {
                        OnDeviceEventListener listener = (OnDeviceEventListener) obj;
                        listener.onOpenLedCallBack(flag, message);
                    }
                }
            }
        }
    }

    @Override
    public void onStatusChanged(int status, BaseKwDevice device) {
        if(device == null) {
            LogUtils.v("KwBluetoothGattManager onDeviceGattConnectStatus device is null");
            return;
        }
        // A connected status adds this fresh wrapper unless contains finds an equal one, which
        // relies on KwBluetoothDevice.equals. A disconnected status swaps in the stored entry
        // found by MAC address and removes it; if none is stored, listeners receive null. Any
        // other status leaves the list alone, and listeners get the fresh wrapper.
        KwBluetoothDevice kwDevice = new KwBluetoothDevice(device);
        if(status == BaseKwDevice.GATT_CONNECTED){
            if(!connectedDevices.contains(kwDevice)){
                connectedDevices.add(kwDevice);
            }
        }else if(status == BaseKwDevice.GATT_DISCONNECTED){
            kwDevice = getKwDeviceByMacAddress(device.getMacAddress());
            if(kwDevice != null)
                connectedDevices.remove(kwDevice);
        }
        if(gattStatusListeners != null) {
            for (Object obj : gattStatusListeners) {
                if (obj != null) {
                    OnDeviceGattConnectStatusListener listener = (OnDeviceGattConnectStatusListener) obj;
                    listener.onDeviceGattConnectStatus(status, kwDevice);
                }
            }
        }
    }
    /**
     * Case-insensitive MAC lookup that returns the first match and skips null entries. Null or
     * empty input, or no match, gives null.
     */
    private KwBluetoothDevice getKwDeviceByMacAddress(String macAddress){
        if(macAddress == null || macAddress.equalsIgnoreCase("")){
            LogUtils.v("KwBluetoothGattManager getKwDeviceByMacaddress is null");
            return null;
        }
        KwBluetoothDevice myKwDevice;
        if(connectedDevices != null) {
            for (Object obj : connectedDevices) {
                if (obj == null) {
                    LogUtils.v("KwBluetoothGattManager getKwDeviceByMacAddress myKwDevice is null");
                    continue;
                }
                myKwDevice = (KwBluetoothDevice) obj;
                if (myKwDevice.getMacAddress().equalsIgnoreCase(macAddress)) {
                    return myKwDevice;
                }
            }
        }
        return null;
    }

    /**
     * The unsynchronized check avoids locking once the instance exists, and the second check
     * inside the lock stops two threads from both constructing one. Only the call that creates the
     * instance uses its context; later contexts are ignored.
     */
    final  static public KwBluetoothGattManager getInstance(Context context) {
        if (instance == null) {
            synchronized(KwBluetoothGattManager.class) {
                if (instance == null) {
                    instance = new KwBluetoothGattManager(context);
                }
            }
        }
        return instance;
    }

}
