package device.listener;

/**
 * Marks an object that takes a remote device's notifications.
 */
public interface RemoteDeviceNotifyListener {
}
