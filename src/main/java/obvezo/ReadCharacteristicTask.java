/*
 * Requests a read of one characteristic as task type 4, retrying a rejected request up to three
 * times with 500 ms between attempts. A true result means only that the read was started.
 */
package obvezo;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.obvabex.gattsdk.utils.LogUtils;

public final class ReadCharacteristicTask extends BaseGattTask {
    public final BluetoothGatt gatt;
    public final BluetoothGattCharacteristic characteristic;
    public int retryCount = 0;

    public ReadCharacteristicTask(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        this.taskType = 4;
        this.gatt = gatt;
        this.characteristic = characteristic;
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

        // execute never resets retryCount, so once it reaches 3 or destroy has run, execute
        // returns false without calling readCharacteristic. Example: rejected, rejected, then
        // accepted returns true after about 1 s.
        while (this.retryCount < 3) {
            result = this.gatt.readCharacteristic(this.characteristic);
            LogUtils.v("ReadCharacteristicTask readCharacteristic result=" + result);

            if (result) {
                return true;
            }

            LogUtils.v("ReadCharacteristicTask readCharacteristic failed count=" + this.retryCount);
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                // The interruption is swallowed and the next attempt follows.
                e.printStackTrace();
            }

            this.retryCount = this.retryCount + 1;
        }

        return result;
    }
}
