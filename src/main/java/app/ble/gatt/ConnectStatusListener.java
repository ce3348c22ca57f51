package app.ble.gatt;

/**
 * Marks the GattManager that the broadcast receiver reports input-device connections to.
 */
public interface ConnectStatusListener {
}
