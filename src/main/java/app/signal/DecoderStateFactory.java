package app.signal;

/**
 * Factory for TaskExecutor instances.
 */
public final class DecoderStateFactory {

    /**
     * Create TaskExecutor
     */
    public static TaskExecutor create() {
        // Each call returns a new executor.
        return new TaskExecutor();
    }
}
