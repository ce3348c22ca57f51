/*
 * Joins the device event and remote notify callbacks into one listener type.
 */
package device.listener;

import com.obvabex.gattsdk.gatt.listener.OnDeviceEventListener;

public interface LedWriteListener extends OnDeviceEventListener, RemoteDeviceNotifyListener {
}
