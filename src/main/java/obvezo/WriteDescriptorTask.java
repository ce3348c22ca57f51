/*
 * Submits a single descriptor write as task type 2. Unlike the other tasks, it makes one attempt
 * per call and neither sleeps nor checks retryCount.
 */
package obvezo;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;

import com.obvabex.gattsdk.utils.LogUtils;

public final class WriteDescriptorTask extends BaseGattTask {
    public final BluetoothGattDescriptor descriptor;
    public final BluetoothGatt gatt;
    public int retryCount = 0;

    public WriteDescriptorTask(BluetoothGatt gatt, BluetoothGattDescriptor descriptor) {
        this.taskType = 2;
        this.gatt = gatt;
        this.descriptor = descriptor;
    }

    @Override
    public final void destroy() {
        LogUtils.v("KwBaseGattTask destroyTask");
        cancelTimer();
        this.retryCount = 1500;
    }

    @Override
    public final boolean execute() {
        boolean result = this.gatt.writeDescriptor(this.descriptor);
        LogUtils.v("WriteDescriptorTask writeDescriptor result=" + result);
        if (!result) {
            LogUtils.v("WriteDescriptorTask writeDescriptor submit failed count=" + this.retryCount);
            // The counter only records failed submissions, and execute itself never reads it, so
            // execute imposes no limit of its own.
            this.retryCount = this.retryCount + 1;
        }
        return result;
    }
}
