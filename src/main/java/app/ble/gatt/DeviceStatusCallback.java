package app.ble.gatt;

/**
 * Marks the KwDevice that a GATT callback reports its status steps to.
 */
public interface DeviceStatusCallback {
}
