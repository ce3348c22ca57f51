/*
 * Handles the Android GATT callbacks for one connection and turns them into work for a single
 * ReadRunnable queue that runs on its own thread. A connect schedules service discovery. Discovery
 * tries known service layouts in order until one yields both a write characteristic and enabled
 * notifications, then hands that write characteristic to the device. A successful descriptor write
 * schedules reads of fixed info characteristics and reports the GATT as ready. Incoming
 * notifications are filtered and pushed onto the queue's data list. deviceStatus, set through
 * onStatusChanged, gates the connection, discovery and descriptor callbacks.
 */
package app.ble.gatt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.obvabex.gattsdk.gatt.KwDevice;
import com.obvabex.gattsdk.gatt.bean.BaseKwDevice;
import com.obvabex.gattsdk.gatt.bean.DeviceGattStatusListener;
import com.obvabex.gattsdk.gatt.runnable.bean.ReadObvabexData;
import com.obvabex.gattsdk.utils.LogUtils;

import device.listener.LedWriteListener;
import device.queue.ReadRunnable;
import device.queue.WriteRunnable;
import event.GattEventSink;
import obvezo.DiscoverServicesTask;
import obvezo.ReadCharacteristicTask;
import obvezo.WriteDescriptorTask;

import java.util.List;
import java.util.Timer;
import java.util.UUID;

public final class KwBluetoothGattCallback extends BluetoothGattCallback implements DeviceGattStatusListener {

    public LedWriteListener writeCallback;          //写入服务返回后的 回调

    /**
     * Logs the new MTU and, only on GATT_SUCCESS, calls removeTasksByType(3) on the queue held in
     * listener; a failed MTU change leaves queued tasks untouched. The cast requires listener to
     * be a ReadRunnable, which the constructor ensures through setListener.
     */
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        LogUtils.v("KwBluetoothGattCallback  onMtuChanged Build.VERSION.SDK_INT=" + Build.VERSION.SDK_INT);
        super.onMtuChanged(gatt, mtu, status);

        LogUtils.v("KwBluetoothGattCallback onMtuChanged mtu=" + mtu + " status=" + status + " mtu=" + mtu);
        if (gatt != null && gatt.getDevice() != null)
            LogUtils.v("KwBluetoothGattCallback onMtuChanged macAddress=" + gatt.getDevice().getAddress() + " name=" + gatt.getDevice().getName());
        if (status == BluetoothGatt.GATT_SUCCESS && listener != null)
            ((ReadRunnable) listener).removeTasksByType(3);
    }


    /**
     * Field initializers, including eventQueue, run before this body, so eventQueue is already
     * built here. The same ReadRunnable is started as the consumer thread and stored as listener,
     * so every later cast of listener to ReadRunnable reaches this queue. Each callback instance
     * owns one queue thread, started once at construction.
     */
    public KwBluetoothGattCallback() {
        Thread queueThread = new Thread(eventQueue);
        setListener(eventQueue);
        queueThread.start();
    }

    /**
     * Last status received through onStatusChanged. It starts at 0, which the connection,
     * discovery and descriptor callbacks all ignore, so those callbacks do nothing until a status
     * outside their ignore lists arrives.
     */
    public int deviceStatus = 0;

    @Override
    public void onStatusChanged(int status, BaseKwDevice device) {
        deviceStatus = status;
    }

    /**
     * Candidate layouts, tried in order. Each row holds the service UUID, then the "in"
     * characteristic that gets notifications enabled, then the "out" characteristic handed to the
     * device's write thread. Characteristic UUIDs are compared ignoring case, so upper-case rows
     * still match the lower-case strings from UUID.toString().
     */
    public final String[][] serviceUuids = new String[][] {
            {"00001920-0000-1000-8000-00805f9b34fb", "00002b00-0000-1000-8000-00805f9b34fb", "00002b01-0000-1000-8000-00805f9b34fb"},
            {"00001900-0000-1000-8000-00805f9b34fb", "00002b02-0000-1000-8000-00805f9b34fb", "00002b03-0000-1000-8000-00805f9b34fb"},
            {"00001911-0000-1000-8000-00805f9b34fb", "00002b18-0000-1000-8000-00805f9b34fb", "00002b19-0000-1000-8000-00805f9b34fb"},
            {"00010203-0405-0607-0809-0a0b0c0d1911", "00010203-0405-0607-0809-0a0b0c0d2b18", "00002b03-0000-1000-8000-00805f9b34fb"},
            {"0000FF00-0000-1000-8000-00805F9B34FB", "0000FF05-0000-1000-8000-00805F9B34FB", "0000FF04-0000-1000-8000-00805F9B34FB"},
    };
    /**
     * Pairs of service UUID and characteristic UUID, read after each successful descriptor write.
     * A pair whose service or characteristic is absent on the device is skipped.
     */
    public final String[][] infoServiceUuids = new String[][] {
            {"0000180F-0000-1000-8000-00805f9b34fb", "00002A19-0000-1000-8000-00805f9b34fb"},
            {"0000180A-0000-1000-8000-00805f9b34fb", "00002A28-0000-1000-8000-00805f9b34fb"},
    };
    /**
     * Write characteristic from the latest matching row. It is not reset when discovery starts, so
     * a value from an earlier row or an earlier discovery stays visible to the check after each
     * row.
     */
    public BluetoothGattCharacteristic outCharacteristic = null;
    /**
     * Holds the same object as eventQueue after construction. Callbacks reach it through casts to
     * ReadRunnable to drop task types.
     */
    public GattEventSink listener = null;

    /**
     * Receives connection stage changes. Every use casts it to KwDevice, so any other
     * DeviceStatusCallback implementation set here would throw ClassCastException.
     */
    public DeviceStatusCallback kwDevice = null;

    /**
     * Shared queue. GATT operations go to taskQueue and notification payloads go to dataQueue,
     * each added under lock and followed by a notEmpty signal.
     */
    public ReadRunnable eventQueue = new ReadRunnable();
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

        LogUtils.v("KwBluetoothGattCallback onConnectionStateChange status=" + status + " newState=" + newState);
        if (gatt != null && gatt.getDevice() != null)
            LogUtils.v("KwBluetoothGattCallback onConnectionStateChange macAddress=" + gatt.getDevice().getAddress() + " name=" + gatt.getDevice().getName());

        // 设备处于这些状态时忽略回调
        if(deviceStatus == -1
                || deviceStatus == 0
                || deviceStatus == 2
                || deviceStatus == 3
                || deviceStatus == 4
        ){
            LogUtils.v("KwBluetoothGattCallback onConnectionStateChange deviceStatus="+deviceStatus);
            return;
        }
        // With GATT_SUCCESS and STATE_CONNECTED, the device is marked connecting, a
        // DiscoverServicesTask is queued, and the device is marked connected right after
        // enqueueing, before discovery has run. Any non-success status, whatever newState is,
        // marks the device disconnected. Other successful states, such as connecting, change
        // nothing.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                LogUtils.v("KwBluetoothGattCallback onConnectionStateChange newState=" + newState);

                if(kwDevice != null) ((KwDevice) kwDevice).setConnecting();

                if(eventQueue != null) {
                    DiscoverServicesTask discoverServicesTask = new DiscoverServicesTask(gatt);
                    // Add and signal happen while holding eventQueue.lock, and the lock is
                    // released last. Every enqueue in this class uses the same lock, add, signal,
                    // unlock sequence.
                    eventQueue.lock.lock();
                    eventQueue.taskQueue.add(discoverServicesTask);
                    eventQueue.notEmpty.signal();
                    eventQueue.lock.unlock();
                }

                if(kwDevice != null) ((KwDevice) kwDevice).setConnected();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                if(kwDevice != null) ((KwDevice) kwDevice).setDisconnected();

            }
        } else {
            if(kwDevice != null) ((KwDevice) kwDevice).setDisconnected();

        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {

        super.onServicesDiscovered(gatt, status);
        boolean notificationResult;
        LogUtils.v("KwBluetoothGattCallback onServicesDiscovered status="+status);
        if (gatt != null && gatt.getDevice() != null)
            LogUtils.v("KwBluetoothGattCallback onServicesDiscovered macAddress=" + gatt.getDevice().getAddress() + " name=" + gatt.getDevice().getName());

        // Unlike onConnectionStateChange, this check lets deviceStatus 2 through; only -1, 0, 3
        // and 4 are ignored.
        if(deviceStatus == -1
                || deviceStatus == 0
                || deviceStatus == 3
                || deviceStatus == 4){
            LogUtils.v("KwBluetoothGattCallback onServicesDiscovered deviceStatus="+deviceStatus);
            return;
        }

        if (status == BluetoothGatt.GATT_SUCCESS) {
            // On successful discovery, type 1 tasks are removed from the queue before the device
            // is told services were found. A failed discovery does nothing further.
            if(listener != null)((ReadRunnable) listener).removeTasksByType(1);

            if (kwDevice != null) ((KwDevice) kwDevice).setServicesDiscovered();

            // Rows are tried in table order. The search ends only when a row leaves
            // outCharacteristic set and enableNotification returned true; otherwise the next row
            // is tried. For example, a device offering only the second and fifth services stops at
            // the second if both its characteristics match, and otherwise continues to the fifth.
            for (String[] row : serviceUuids) {
                assert gatt != null;
                String serviceUuid = row[0];
                String inUuid = row[1];
                String outUuid = row[2];
                BluetoothGattService service = gatt.getService(UUID.fromString(serviceUuid));
                if (service != null) {
                    LogUtils.v("KwBluetoothGattCallback selectGattCharacteristic find Suuid="+serviceUuid);

                    List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
                    // Reset per row, so only a notification enabled within this row can end the
                    // search.
                    notificationResult = false;
                    boolean nullCharacteristic = false;
                    // A null entry in the characteristic list aborts the rest of this row.
                    for (BluetoothGattCharacteristic characteristic : characteristics) {
                        if (characteristic == null) {
                            LogUtils.v("KwBluetoothGattCallback selectGattCharacteristic not this characteristic");
                            nullCharacteristic = true;
                            break;
                        } else {
                            if (characteristic.getUuid().toString().equalsIgnoreCase(inUuid)) {
                                LogUtils.v("KwBluetoothGattCallback selectGattCharacteristic  find in_Characteristic characteristic.getProperties()=" + characteristic.getProperties());
                                // Notifications are enabled only when the in characteristic
                                // advertises PROPERTY_NOTIFY. A matching UUID without that
                                // property leaves notificationResult false for this row.
                                if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                                    if(kwDevice != null) ((KwDevice) kwDevice).onNotifyCharacteristicFound();

                                    notificationResult = enableNotification(gatt, characteristic);
                                }
                            }
                            // startWriteThread runs for every out match, including matches in rows
                            // that do not end the search.
                            if (characteristic.getUuid().toString().equalsIgnoreCase(outUuid)) {
                                LogUtils.v("KwBluetoothGattCallback selectGattCharacteristic  find out_Characteristic");
                                outCharacteristic = characteristic;
                                if( kwDevice != null) ((KwDevice) kwDevice).startWriteThread(gatt, characteristic);
                            }
                        }
                    }
                    // After a null characteristic, the row is abandoned without checking results.
                    // Without an out characteristic the row only logs. With one but without
                    // notifications, it also falls through to the next row.
                    if (!nullCharacteristic) {
                        if (outCharacteristic == null) {
                            LogUtils.v("KwBluetoothGattCallback selectGattCharacteristic not find out_Characteristic");
                        } else if (notificationResult) {
                            return;
                        }
                    }
                } else {
                    LogUtils.v("KwBluetoothGattCallback selectGattCharacteristic not this BluetoothGattService Suuid="+serviceUuid);
                }
            }
        }
    }

    /**
     * Turns on local notification delivery, then schedules a write of ENABLE_NOTIFICATION_VALUE
     * for each descriptor with the fixed UUID below. Those writes reach the queue after 300 ms,
     * 450 ms, 600 ms and so on, adding 150 ms per matching descriptor, posted on the main looper.
     * Returns true once setCharacteristicNotification succeeds, even if no descriptor matched.
     * Returns false without touching descriptors when it fails.
     */
    public final boolean enableNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

        boolean success;
        //打开通知
        success = gatt.setCharacteristicNotification(characteristic, true);
        LogUtils.v("KwBluetoothGattCallback setCharacteristicNotification notification=" + success);
        if (!success) {
            return false;
        }
        int delay = 300;
        Handler descriptorWriteHandler = new Handler(Looper.getMainLooper());
        //延时写入通知描述符
        for (BluetoothGattDescriptor descriptor : characteristic.getDescriptors()) {
            if (!descriptor.getUuid().equals(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"))) {
                continue;
            }
            // The value is set immediately; only enqueueing the write is delayed.
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            Runnable runnable = () -> enqueueDescriptorWrite(gatt, descriptor);
            descriptorWriteHandler.postDelayed(runnable, delay);
            delay += 150;
        }
        return true;
    }
    /**
     * Wraps the descriptor write in a WriteDescriptorTask on taskQueue; does nothing if eventQueue
     * is null.
     */
    public final void enqueueDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor) {
        if(eventQueue != null) {
            WriteDescriptorTask writeDescriptorTask = new WriteDescriptorTask(gatt, descriptor);
            eventQueue.lock.lock();
            eventQueue.taskQueue.add(writeDescriptorTask);
            eventQueue.notEmpty.signal();
            eventQueue.lock.unlock();
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(gatt, descriptor, status);
        LogUtils.v("KwBluetoothGattCallback onDescriptorWrite status=" + status);
        if (gatt != null && gatt.getDevice() != null)
            LogUtils.v("KwBluetoothGattCallback onDescriptorWrite macAddress=" + gatt.getDevice().getAddress() + " name=" + gatt.getDevice().getName());

        // Only deviceStatus -1 and 0 are ignored here, a narrower list than in the connection and
        // discovery callbacks.
        if(deviceStatus == -1
                || deviceStatus == 0
        ){
            LogUtils.v("KwBluetoothGattCallback onDescriptorWrite deviceStatus="+deviceStatus);
            return;
        }

        // Runs after every successful descriptor write, so enabling notifications on several
        // descriptors queues the info reads and calls onGattReady once per write. Type 2 tasks are
        // removed first. A failed write leaves the queue as is and does not report readiness.
        if (status == BluetoothGatt.GATT_SUCCESS ) {
            if(listener != null)((ReadRunnable) listener).removeTasksByType(2);

            for (String[] infoServiceUuid : infoServiceUuids) {
                if (infoServiceUuid[0] == null || (infoServiceUuid.equals("") && infoServiceUuid[0] != null)) {
                    continue;
                }
                // A missing service or characteristic is logged and skipped without stopping the
                // other pairs. Only pairs fully present get a ReadCharacteristicTask.
                BluetoothGattService service = gatt.getService(UUID.fromString(infoServiceUuid[0]));
                if (service == null) {
                    LogUtils.v("KwBluetoothGattCallback not find infoService:" + infoServiceUuid[0]);
                    continue;
                }
                if (infoServiceUuid[1] == null || (infoServiceUuid.equals("") && infoServiceUuid[1] != null)) {
                    continue;
                }
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(infoServiceUuid[1]));

                if (characteristic == null) {
                    LogUtils.v("KwBluetoothGattCallback not find info_characteristic:" + infoServiceUuid[1]);
                    continue;
                }
                ReadCharacteristicTask readCharacteristicTask = new ReadCharacteristicTask(gatt, characteristic);
                if(eventQueue != null) {
                    eventQueue.lock.lock();
                    eventQueue.taskQueue.add(readCharacteristicTask);
                    eventQueue.notEmpty.signal();
                    eventQueue.lock.unlock();
                }

            }

            // Called once all reads are queued, not after they complete.
            if( kwDevice != null) ((KwDevice) kwDevice).onGattReady(gatt);
        }
    }

    /**
     * Only logs the PHY pair. Status is not checked and no state changes. Values outside the three
     * cases are logged as Unknown.
     */
    @Override
    public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
        String txPhyString;
        String rxPhyString;
        switch (txPhy) {
            case BluetoothDevice.PHY_LE_1M_MASK:
                txPhyString = "1M";
                break;
            case BluetoothDevice.PHY_LE_2M_MASK:
                txPhyString = "2M";
                break;
            case BluetoothDevice.PHY_LE_CODED:
                txPhyString = "Coded (125k/500k)";
                break;
            default:
                txPhyString = "Unknown";
        }
        switch (rxPhy) {
            case BluetoothDevice.PHY_LE_1M_MASK:
                rxPhyString = "1M";
                break;
            case BluetoothDevice.PHY_LE_2M_MASK:
                rxPhyString = "2M";
                break;
            case BluetoothDevice.PHY_LE_CODED:
                rxPhyString = "Coded (125k/500k)";
                break;
            default:
                rxPhyString = "Unknown";
        }
        LogUtils.v("BLEPHY Read: tx=" + txPhyString + ", rx=" + rxPhyString);
    }

    /**
     * Payloads that are empty or are exactly 20 zero bytes are logged and dropped. Any other
     * payload is wrapped with the sender's address and name before queueing.
     */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);
        int i = 0;
        byte[] value = characteristic.getValue();
        // 20 字节且全为 0 的数据不处理
        if (value.length == 20) {
            for (i = 0; i < value.length; i++) {
                if (value[i] != 0)
                    break;
            }
        }
        // i only advances for 20-byte values. With 20 zero bytes the loop ends at i = 20 = length,
        // so the payload is dropped. With a non-zero byte at index 3, i stops at 3. For any other
        // length i stays 0, so this test holds only for an empty array.
        if (i == value.length) {
            LogUtils.b("ReadObvabexData = " ,value);
            return;
        }
        ReadObvabexData readObvabexData = new ReadObvabexData(value, gatt.getDevice().getAddress(), gatt.getDevice().getName());
        // Payloads of 20 or 53 bytes are queued only when BaseKwDevice.parseData returns true. A
        // 10-byte payload, like any other length, skips parsing and goes straight to dataQueue.
        if(value.length == 20 || value.length == 53)
        {
            if(BaseKwDevice.parseData(readObvabexData, value)) {
                if(eventQueue != null) {
                    eventQueue.lock.lock();
                    eventQueue.dataQueue.add(readObvabexData);
                    eventQueue.notEmpty.signal();
                    eventQueue.lock.unlock();
                }
            }
        } else if(eventQueue != null) {
            eventQueue.lock.lock();
            eventQueue.dataQueue.add(readObvabexData);
            eventQueue.notEmpty.signal();
            eventQueue.lock.unlock();
        }
    }

    /**
     * Only logs; the RSSI is neither stored nor forwarded.
     */
    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        LogUtils.v("KwBluetoothGattCallback onReadRemoteRssi: rssi: " + rssi + ", status: " + status);
        super.onReadRemoteRssi(gatt, rssi, status);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);
        LogUtils.v("KwBluetoothGattCallback onCharacteristicWrite status=" + status);
        if (gatt != null && gatt.getDevice() != null)
            LogUtils.v("KwBluetoothGattCallback onCharacteristicWrite name=" + gatt.getDevice().getName() + " macAddress=" + gatt.getDevice().getAddress());

        // Every write completion, whatever its status, marks the writer ready and cancels and
        // clears its timeout timer, so that timer's scheduled task no longer runs. writeCallback
        // must be a WriteRunnable or the cast throws.
        if(writeCallback != null) {
            WriteRunnable writeRunnable = (WriteRunnable) writeCallback;
            writeRunnable.writeReady = true;
            Timer timer = writeRunnable.timeoutTimer;
            if(timer != null) {
                timer.cancel();
                writeRunnable.timeoutTimer = null;
            }
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);
        if(gatt != null && gatt.getDevice() != null)
            LogUtils.v("KwBluetoothGattCallback onCharacteristicRead name="+gatt.getDevice().getName()+" macAddress="+gatt.getDevice().getAddress());
        // Only a successful read removes type 4 tasks and sets characteristicRead. The value read
        // is not handled here.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if(listener != null) {
                ReadRunnable readRunnable = (ReadRunnable) listener;
                readRunnable.removeTasksByType(4);
                readRunnable.characteristicRead = true;
            }
        }
    }

    /**
     * Stores the queue that removeTasksByType calls go through; the constructor passes eventQueue.
     */
    public final void setListener(ReadRunnable listener) {
        this.listener = listener;
    }

    /**
     * Until this is called, kwDevice is null and every device stage call is skipped.
     */
    public final void setKwDevice(DeviceStatusCallback device) {
        this.kwDevice = device;
    }
}
