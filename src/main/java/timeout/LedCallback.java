package timeout;

/**
 * Marks the WriteRunnable that a write timeout hands its data back to.
 */
public interface LedCallback {
}
