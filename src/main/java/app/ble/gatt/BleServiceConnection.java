package app.ble.gatt;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.obvabex.gattsdk.utils.LogUtils;

/**
 * Binding callback for GattManager. A successful bind only sets serviceBound, and nothing in
 * this class clears it on disconnect.
 */
public final class BleServiceConnection implements ServiceConnection {
    public final GattManager client;

    public BleServiceConnection(GattManager client) {
        this.client = client;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        LogUtils.i("onServiceConnected");
        client.serviceBound = true;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        LogUtils.i("onServiceDisconnected");
    }


}
