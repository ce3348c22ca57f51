/*
 * Writes queued payloads to one GATT characteristic, one at a time. Each pass peeks at the head of
 * pendingData, but only while writeReady is set. A written item moves to sentData with a 10 s
 * timer, is written without response, and writeReady is cleared. WriteTimeoutTask sets writeReady
 * again 1 s later, so writes go out at most about once per second. Items leave sentData when
 * onOpenLedCallBack reports the matching LED type. enqueue keeps at most one pending item per
 * type.
 */
package device.queue;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.obvabex.gattsdk.gatt.runnable.bean.BaseObvabexData;
import com.obvabex.gattsdk.gatt.runnable.bean.WriteObvabexData;
import com.obvabex.gattsdk.utils.LogUtils;

import device.listener.LedWriteListener;
import timeout.LedCallback;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Timer;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public final class WriteRunnable implements Runnable, LedWriteListener, LedCallback {
    public volatile boolean running = true;

    /**
     * Both are set by the constructor; if either is null nothing is written, writeReady stays
     * true, and the item still moves from pendingData to sentData.
     */
    public BluetoothGattCharacteristic characteristic = null;
    public BluetoothGatt gatt = null;
    /**
     * pendingData holds items not yet written, at most one per type; sentData holds written items
     * until removeTasksByType drops them.
     */
    public LinkedList<WriteObvabexData> pendingData = null;
    public LinkedList<WriteObvabexData> sentData = null;
    public ReentrantLock lock = null;
    public Condition notEmpty = null;
    // Set again by WriteTimeoutTask one second after a write.
    public volatile boolean writeReady = true;
    /**
     * Shared with WriteTimeoutTask, which cancels and clears it when it fires.
     */
    public Timer timeoutTimer = null;

    public WriteRunnable(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        this.characteristic = characteristic;
        this.gatt = gatt;
        initQueues();
        running = true;
    }

    public void initQueues() {
        if (lock == null) {
            lock = new ReentrantLock();
            notEmpty = lock.newCondition();
            pendingData = new LinkedList<WriteObvabexData>();
            sentData = new LinkedList<WriteObvabexData>();
        }
    }

    @Override
    public void run() {
        while (running) {
            // An empty queue is polled again every 10 ms.
            if (pendingData.isEmpty()) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }

            if (!pendingData.isEmpty()) {
                WriteObvabexData baseData = null;

                lock.lock();
                try {
                    if (pendingData.size() > 0) {
                        // peek, not poll: the item stays at the head until it has been written and
                        // is removed further down.
                        baseData = pendingData.peek();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    lock.unlock();
                }

                // While writeReady is false the same head item is retried on the next pass.
                if (baseData != null && writeReady) {
                    if (sentData != null) {
                        synchronized (sentData) {
                            if (sentData != null) {
                                sentData.add(baseData);
                            }
                        }
                    }

                    // The item's own timer gets this runnable as its callback with a 10000 ms
                    // delay, separate from the 1 s pacing timer below.
                    baseData.startWriteTimer(this, 10000);

                    boolean taskSuccess = false;
                    if (characteristic != null && gatt != null) {
                        if (baseData.getData() != null) {
                            LogUtils.v("WriteRunnable =====sendCommandToRemoteDeviceByGatt start=====" + "type=" + baseData.getType());
                            LogUtils.b(((baseData.getData())));
                            LogUtils.v("WriteRunnable =====sendCommandToRemoteDeviceByGatt end=====");
                            characteristic.setValue(baseData.getData());
                            // No write response is requested; completion is tracked instead
                            // through onOpenLedCallBack clearing sentData.
                            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                            // The returned flag is only logged; the item leaves pendingData
                            // whether or not the write started.
                            taskSuccess = gatt.writeCharacteristic(characteristic);
                        } else {
                            // Null data writes nothing.
                            LogUtils.v("WriteRunnable sendCommandToRemoteDeviceByGatt failed baseData.getData is null");
                        }
                        // Cleared even when the payload was null, so the next write still waits
                        // for the timeout task.
                        writeReady = false;
                        try {
                            // A cancelled Timer cannot schedule again, so the old one is discarded
                            // and a new one is created each time.
                            if (timeoutTimer != null) {
                                timeoutTimer.cancel();
                                timeoutTimer = null;
                            }
                            if (timeoutTimer == null) {
                                timeoutTimer = new Timer();
                            }
                            timeoutTimer.schedule(new WriteTimeoutTask(this), 1000);
                        } catch (Exception e) {
                        }
                    }
                    LogUtils.v("WriteRunnable sendCommandToRemoteDeviceByGatt=" + taskSuccess);
                    if (pendingData != null) {
                        synchronized (pendingData) {
                            if (pendingData != null) {
                                pendingData.remove(baseData);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onOpenLedCallBack(int open, String macAddress) {
        // A value of 1 maps to the LED-open type; any other value maps to LED-close.
        if (open == 1)
            removeTasksByType(BaseObvabexData.TYPE_EVENT_SET_LED_OPEN);
        else
            removeTasksByType(BaseObvabexData.TYPE_EVENT_SET_LED_CLOSE);
    }

    /**
     * Example: if pendingData holds an LED-open item, another LED-open item returns without being
     * added, while an LED-close item is appended. Null data is ignored.
     */
    public void enqueue(WriteObvabexData data) {
        if (data != null && pendingData != null) {
            synchronized (pendingData) {
                if (pendingData != null) {
                    for (BaseObvabexData cachedata : pendingData) {
                        if (cachedata.getType() == data.getType())
                            return;
                    }
                    pendingData.add(data);
                }
            }
        }
    }

    /**
     * Unlike ReadRunnable's method of the same name, this one scans the whole list, destroying and
     * removing every item of the given type.
     */
    public void removeTasksByType(int type) {
        if (sentData != null) {
            synchronized (sentData) {
                if (sentData != null) {
                    LogUtils.v("WriteRunnable removeCacheDataByType " + type);
                    if (!sentData.isEmpty()) {
                        Iterator<WriteObvabexData> iter = sentData.iterator();
                        WriteObvabexData item = null;
                        while (iter.hasNext()) {
                            item = iter.next();
                            if (item.getType() == type) {
                                LogUtils.v("WriteRunnable removeCacheDataByType success " + type);
                                item.destroy();
                                iter.remove();
                            }
                        }
                    }
                }

            }
        }
    }

}
