/*
 * Timer callback for a timed-out GATT task: it stops the task's timer and passes the task and its
 * type back to a ReadRunnable listener.
 */
package obvezo;

import device.queue.ReadRunnable;

import java.util.TimerTask;

public final class GattTaskTimeout extends TimerTask {
    public final TaskRemover listener;
    public final BaseGattTask task;

    public GattTaskTimeout(BaseGattTask task, TaskRemover listener) {
        this.task = task;
        this.listener = listener;
    }

    @Override
    public final void run() {
        this.task.cancelTimer();
        if (this.listener != null) {
            // Any other listener type makes this cast throw.
            ReadRunnable runnable = (ReadRunnable) this.listener;
            if (this.task != null) {
                // Type 4 is the ReadCharacteristicTask type, so only read timeouts set
                // readTimedOut.
                if (this.task.taskType == 4) {
                    runnable.readTimedOut = true;
                }
                runnable.taskQueue.add(this.task);
                runnable.handleTaskTimeout(this.task.taskType);
            }
        }
    }
}
