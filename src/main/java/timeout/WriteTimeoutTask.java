/*
 * When its timer fires, cancels the write's timer and passes the same WriteObvabexData to the
 * callback, cast to WriteRunnable, through enqueue.
 */
package timeout;

import com.obvabex.gattsdk.gatt.runnable.bean.WriteObvabexData;

import device.queue.WriteRunnable;

import java.util.TimerTask;

public final class WriteTimeoutTask extends TimerTask {
    public final WriteObvabexData writeData;
    public final LedCallback callback;

    public WriteTimeoutTask(WriteObvabexData writeData, LedCallback callback) {
        this.writeData = writeData;
        this.callback = callback;
    }

    @Override
    public final void run() {
        this.writeData.cancelWriteTimer();
        // With no callback, only the timer is cancelled.
        if (this.callback != null) {
            ((WriteRunnable) this.callback).enqueue(this.writeData);
        }
    }
}
