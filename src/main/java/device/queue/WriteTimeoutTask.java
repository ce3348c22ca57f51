/*
 * Fires after a write: it cancels and clears the owner's timer, then sets writeReady so the owner
 * may write again.
 */
package device.queue;

import java.util.TimerTask;

public final class WriteTimeoutTask extends TimerTask {
    private final WriteRunnable owner;

    public WriteTimeoutTask(WriteRunnable owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        if (owner.timeoutTimer != null) {
            owner.timeoutTimer.cancel();
            owner.timeoutTimer = null;
        }
        owner.writeReady = true;
    }
}
