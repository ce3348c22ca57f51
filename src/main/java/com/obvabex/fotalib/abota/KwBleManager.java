/*
 * Holds one update session per process: it reads an update image from a file, gives it to an ABOta
 * instance, and relays events between that instance, a BLE connection and the app's listener.
 * connectDevice opens a BleManager whose ready event starts ABOta's preparation. Bytes received
 * from the device go to ABOta.handleData. Each send callback from the connection calls
 * ABOta.nextRun, so the transport's send completions pace the data flow. Status and version events
 * from ABOta are passed straight on to whichever listener getInstance last set.
 */
package com.obvabex.fotalib.abota;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.obvabex.fotalib.bluetooth.BleManager;
import com.obvabex.fotalib.bluetooth.BluetoothEventListener;
import com.obvabex.fotalib.bluetooth.BluetoothManager;
import com.obvabex.fotalib.bluetooth.EventListener;
import com.obvabex.fotalib.utils.FileUtils;
import com.obvabex.fotalib.utils.LogUtils;

import java.io.IOException;

public class KwBleManager implements EventListener, BluetoothEventListener {
    /**
     * Package-private and overwritten on every getInstance call, so callbacks always reach the
     * most recent caller's listener.
     */
    EventListener eventListener;
    private Context context;
    private static volatile KwBleManager instance;
    private BluetoothManager bluetoothManager;
    private ABOta abOta;

    /**
     * Double-checked singleton; the context of later calls is ignored once the instance exists,
     * and the listener is the latest caller's, so a recreated activity takes the destroyed one's place.
     */
    public static KwBleManager getInstance(Context context, EventListener listener) {
        if(instance == null) {
            synchronized (KwBleManager.class) {
                if(instance == null) {
                    instance = new KwBleManager(context, listener);
                }
            }
        }
        instance.eventListener = listener;
        return instance;
    }

    private KwBleManager(Context context, EventListener listener) {
        eventListener = listener;
        this.context = context;
        // One ABOta lives for the whole singleton; registering this as its listener routes its
        // status and version events back through onStatusChanged and onReceiveVersion.
        this.abOta = new ABOta();
        this.abOta.setEventListener(this);
    }

    /**
     * Each call closes and replaces the previous manager and points ABOta's send callback at the
     * new one.
     */
    public void connectDevice(BluetoothDevice device){
        if(bluetoothManager != null) {
            bluetoothManager.close();
        }
        bluetoothManager = new BleManager(context, device);
        abOta.setSendCallback(bluetoothManager);
        bluetoothManager.setEventListener(this);
        bluetoothManager.open();
    }

    /**
     * ABOta is reset before the connection closes; clearing the field lets a later connectDevice
     * skip the close step and open a fresh connection.
     */
    public void destroy(){
        reset();
        if(bluetoothManager != null) {
            bluetoothManager.close();
            bluetoothManager = null;
        }
    }


    @Override
    public void onStatusChanged(int status, int code) {
        eventListener.onStatusChanged(status, code);
    }

    @Override
    public void onReceiveVersion(int version) {
        eventListener.onReceiveVersion(version);
    }

    @Override
    public void onBluetoothReady() {
        // The connection reports readiness only after open(), so ABOta's preparation starts once
        // the link is usable rather than at connectDevice time.
        abOta.prepareToUpdate();
    }

    @Override
    public void onBluetoothConnectStatus(int status) {
        if(eventListener != null){
            // The connect status argument is not used; every change is reported to the listener as
            // the same fixed status and code pair.
            eventListener.onStatusChanged(6, 4100);
        }else{
            LogUtils.v("11111111111111111");
        }
    }

    @Override
    public void onReceive(byte[] data) {
        abOta.handleData(data);
    }

    @Override
    public void onSend(byte[] data) {
        // The sent bytes are ignored; the callback only advances ABOta, so the next chunk goes out
        // after the transport finishes the previous one.
        abOta.nextRun();
    }

    public boolean isUpdating(){
        return abOta.isUpdating();
    }

    public void startOTA(){
        abOta.startOTA();
    }

    public void reset(){
        abOta.reset();
    }

    /**
     * On a read failure only the stack trace is printed; setOtaData is skipped, so ABOta keeps
     * whatever image it held before.
     */
    public void selectedFile(String path,String fileName){
        try {
            byte[] data = FileUtils.readFile(path,context,fileName);
            abOta.setOtaData(data);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same flow as selectedFile; only how FileUtils locates the file differs. The hasVoice flag is
     * passed through unchanged.
     */
    public void selectedAesFile(String path, boolean hasVoice) {
        try {
            byte[] data = FileUtils.readFile(path,context, hasVoice);
            abOta.setOtaData(data);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks the file up by name through FileUtils alone; IO failures are handled the same way as
     * in the other overloads.
     */
    public void selectedAesFile(String fileName) {
        try {
            byte[] data = FileUtils.readFile(context, fileName);
            abOta.setOtaData(data);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Selects the file by index through FileUtils; a failed read leaves the current data
     * unchanged.
     */
    public void selectedAesFile(int index) {
        try {
            byte[] data = FileUtils.readFile(context, index);
            abOta.setOtaData(data);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
