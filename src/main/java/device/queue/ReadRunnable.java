/*
 * Runs a polling worker loop that drains two queues: GATT tasks to execute and data packets
 * received from devices. A task whose execute() succeeds is tracked in runningTasks and given a
 * 1500 ms GattTaskTimeout that reports back through this class as TaskRemover. Tasks of type 4 are
 * serialized: after one runs, others of that type are requeued until characteristicRead or
 * readTimedOut is set from outside. LED open and close packets notify both listeners with 1 or 0
 * and the packet's MAC address. removeTasksByType destroys a finished task, while
 * handleTaskTimeout only forgets a timed-out one.
 */
package device.queue;

import com.obvabex.gattsdk.gatt.listener.OnDeviceEventListener;
import com.obvabex.gattsdk.gatt.runnable.bean.BaseObvabexData;
import com.obvabex.gattsdk.gatt.runnable.bean.ReadObvabexData;
import com.obvabex.gattsdk.utils.LogUtils;

import event.GattEventSink;
import obvezo.BaseGattTask;
import obvezo.GattTaskTimeout;
import obvezo.TaskRemover;
import device.listener.LedWriteListener;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Timer;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public final class ReadRunnable implements Runnable, GattEventSink, TaskRemover {
    /**
     * Both listeners receive the same LED callbacks; either may be null, which is only logged.
     */
    public OnDeviceEventListener deviceListener;

    public LedWriteListener writeListener;

    /**
     * Clearing this ends run() after the current pass; the queues keep their contents.
     */
    public volatile boolean running = true;

    // Cleared once the first task of type 4 has run; later tasks of that type are put back in the queue.
    public boolean acceptingTasks = true;
    // Set when the running read finished (onCharacteristicRead) or timed out (GattTaskTimeout).
    public volatile boolean characteristicRead = false;
    public volatile boolean readTimedOut = false;

    /**
     * lock guards polling and requeueing in run(); notEmpty is signalled when a type-4 task is put
     * back.
     */
    public ReentrantLock lock = null;
    public Condition notEmpty = null;
    /**
     * Raw lists; taskQueue holds BaseGattTask and dataQueue holds BaseObvabexData, which run()
     * casts without checking.
     */
    public LinkedList taskQueue = null;
    /**
     * Tasks that executed and now wait for completion or timeout; it is guarded by synchronizing
     * on the list itself, not by lock.
     */
    public LinkedList runningTasks = null;
    public LinkedList dataQueue = null;

    public ReadRunnable() {
        initQueues();
        running = true;
    }

    /**
     * Everything is created only while lock is null, so a second call keeps the existing queues
     * and their contents.
     */
    public void initQueues() {
        if (lock == null) {
            lock = new ReentrantLock();
            notEmpty = lock.newCondition();
            taskQueue = new LinkedList();
            runningTasks = new LinkedList();
            dataQueue = new LinkedList();
        }
    }

    @Override
    public void run() {
        while (running) {
            // A finished or timed-out read lets the next type-4 task run.
            if (characteristicRead || readTimedOut) {
                characteristicRead = false;
                readTimedOut = false;
                acceptingTasks = true;
            }
            // When both queues are empty the loop sleeps 1 ms and checks again; the flag reset
            // above still runs on every pass.
            if (taskQueue.isEmpty() && dataQueue.isEmpty()) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }

            if (!taskQueue.isEmpty()) {
                BaseGattTask baseTask = null;
                lock.lock();
                try {
                    // The size is checked again under the lock because the unlocked isEmpty check
                    // above can be outdated by the time the lock is held.
                    if (taskQueue.size() > 0) {
                        baseTask = (BaseGattTask) taskQueue.pollFirst();
                    }
                } catch (Exception e) {
                } finally {
                    lock.unlock();
                }
                if (baseTask != null) {
                    // Example: type-4 task A runs and clears acceptingTasks; type-4 task B is
                    // polled next, goes back to the tail, and the loop continues, so other task
                    // types behind it still run. B runs on a later pass, after a finished or
                    // timed-out read has set acceptingTasks again.
                    if (!acceptingTasks && baseTask.taskType == 4) {
                        lock.lock();
                        taskQueue.add(baseTask);
                        notEmpty.signal();
                        lock.unlock();
                        continue;
                    }
                    if (acceptingTasks && baseTask.taskType == 4) {
                        acceptingTasks = false;
                    }
                    // A task whose execute() returns false is neither tracked nor timed; it has
                    // already left the queue, so it is dropped.
                    boolean runResult = baseTask.execute();
                    if (runResult) {
                        synchronized (runningTasks) {
                            runningTasks.add(baseTask);
                        }
                        // Any earlier timer on the task is cancelled first; the timeout then fires
                        // after 1500 ms with this runnable as its TaskRemover.
                        baseTask.cancelTimer();
                        if (baseTask.timer == null) {
                            baseTask.timer = new Timer();
                        }
                        baseTask.timer.schedule(new GattTaskTimeout(baseTask, this), 1500);
                    }
                }
            }

            if (!dataQueue.isEmpty()) {
                BaseObvabexData baseData = null;
                lock.lock();
                try {
                    if (dataQueue.size() > 0) {
                        baseData = (BaseObvabexData) dataQueue.pollFirst();
                    }
                } catch (Exception e) {
                } finally {
                    lock.unlock();
                }
                // Cast assumes every queued data item is a ReadObvabexData; a different subtype
                // would throw here.
                ReadObvabexData data = (ReadObvabexData) baseData;
                // Items with null data are dequeued and skipped.
                if (data != null && data.getData() != null) {
                    // Only 20- and 53-byte packets are handled.
                    int dataLen = data.getData().length;
                    // continue skips only the rest of this pass; later items are still handled on
                    // the next passes.
                    if (dataLen != 20 && dataLen != 53) {
                        continue;
                    }
                    switch (data.getType()) {
                        // Open packets report 1 and close packets below report 0, each with the
                        // packet's own MAC address.
                        case BaseObvabexData.TYPE_EVENT_SET_LED_OPEN:
                            LogUtils.b(("TYPE_EVENT_SET_LED_OPEN"), data.getData());
                            if (deviceListener != null) {
                                deviceListener.onOpenLedCallBack(1, data.getMacAddress());
                            } else {
                                LogUtils.i("ReadRunnable onDeviceEventListener is null");
                            }

                            if (writeListener != null) {
                                writeListener.onOpenLedCallBack(1, data.getMacAddress());
                            } else {
                                LogUtils.i("ReadRunnable onWriteRunableListener is null");
                            }
                            break;
                        case BaseObvabexData.TYPE_EVENT_SET_LED_CLOSE:
                            LogUtils.b(("TYPE_EVENT_SET_LED_CLOSE"), data.getData());
                            if (deviceListener != null) {
                                deviceListener.onOpenLedCallBack(0, data.getMacAddress());
                            } else {
                                LogUtils.i("ReadRunnable onDeviceEventListener is null");
                            }

                            if (writeListener != null) {
                                writeListener.onOpenLedCallBack(0, data.getMacAddress());
                            } else {
                                LogUtils.i("ReadRunnable onWriteRunableListener is null");
                            }
                            break;
                        // Packets of other types are discarded once they have been dequeued.
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * The timed-out task was queued again to retry, so it leaves runningTasks without being
     * destroyed.
     */
    public void handleTaskTimeout(int type) {
        // Matches by type only, and the break removes just the earliest tracked task of that type.
        synchronized (runningTasks) {
            Iterator<BaseGattTask> iter = runningTasks.iterator();
            while (iter.hasNext()) {
                if (iter.next().taskType == type) {
                    iter.remove();
                    break;
                }
            }
        }
    }

    /**
     * Reached through TaskRemover; the first running task of the given type is destroyed, then
     * dropped from tracking. Other tasks of the same type stay.
     */
    public void removeTasksByType(int type) {
        if (runningTasks != null) {
            synchronized (runningTasks) {
                if (runningTasks != null) {
                    Iterator<BaseGattTask> iter = runningTasks.iterator();
                    BaseGattTask item = null;
                    while (iter.hasNext()) {
                        item = iter.next();
                        if (item.taskType == type) {
                            item.destroy();
                            iter.remove();
                            LogUtils.v("");
                            LogUtils.v("ReadRunnable --------removeCacheTaskByType-------" + type);
                            LogUtils.v("");
                            break;
                        }
                    }
                }

            }
        }
    }

}
