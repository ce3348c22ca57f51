/*
 * Base for queued GATT operations: subclasses set taskType and implement execute and destroy,
 * while timer holds an optional timer that cancelTimer stops and clears.
 */
package obvezo;

import com.obvabex.gattsdk.utils.LogUtils;

import java.util.Timer;

public abstract class BaseGattTask {
    public Timer timer = null;
    public int taskType = 0;

    public abstract void destroy();

    public abstract boolean execute();

    public final void cancelTimer() {
        LogUtils.v("KwBaseGattTask cancelTimer");
        // Nulling the field after cancel makes repeated calls do nothing.
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
    }
}
