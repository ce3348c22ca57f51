/*
 * Starts GATT service discovery as task type 1, retrying a rejected request up to three times with
 * a 500 ms pause after each failure.
 */
package obvezo;

import android.bluetooth.BluetoothGatt;

import com.obvabex.gattsdk.utils.LogUtils;

public final class DiscoverServicesTask extends BaseGattTask {
    public final BluetoothGatt gatt;
    public int retryCount = 0;

    public DiscoverServicesTask(BluetoothGatt gatt) {
        this.taskType = 1;
        this.gatt = gatt;
    }

    @Override
    public final void destroy() {
        LogUtils.v("KwBaseGattTask destroyTask");
        cancelTimer();
        // Push the counter past the retry limit so execute() stops retrying
        this.retryCount = 1500;
    }

    @Override
    public final boolean execute() {
        boolean result = false;

        // retryCount persists across calls, so after three failures a later execute returns false
        // at once without calling discoverServices. Three failures block the caller for about 1.5
        // s.
        while (this.retryCount < 3) {
            result = this.gatt.discoverServices();
            LogUtils.v("DiscoverServicesTask discoverServices result=" + result);

            if (result) {
                return true;
            }

            LogUtils.v("DiscoverServicesTask discoverServices failed count=" + this.retryCount);
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            this.retryCount = this.retryCount + 1;
        }

        return result;
    }
}
