/*
 * Timer callback for a pending write: it stops the write data's timer, then hands the same data to
 * a WriteRunnable's enqueue.
 */
package timeout;

import com.obvabex.gattsdk.gatt.runnable.bean.WriteObvabexData;

import device.queue.WriteRunnable;

import java.util.TimerTask;

public final class WriteTimeoutRunner extends TimerTask {
    public final WriteObvabexData writeData;
    public final LedCallback callback;

    public WriteTimeoutRunner(WriteObvabexData writeData, LedCallback callback) {
        this.writeData = writeData;
        this.callback = callback;
    }

    @Override
    public final void run() {
        this.writeData.cancelWriteTimer();
        // callback must be a WriteRunnable, else the cast throws.
        if (this.callback != null) {
            ((WriteRunnable) this.callback).enqueue(this.writeData);
        }
    }
}
