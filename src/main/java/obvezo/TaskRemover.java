package obvezo;

/**
 * Marks the ReadRunnable that removes timed-out GATT tasks.
 */
public interface TaskRemover {
}
