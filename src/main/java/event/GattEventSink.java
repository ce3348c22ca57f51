package event;

/**
 * Marks the ReadRunnable that receives a connection's GATT events.
 */
public interface GattEventSink {
}
