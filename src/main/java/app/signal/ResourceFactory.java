package app.signal;

/**
 * Factory for Pipeline instances.
 */
public final class ResourceFactory {

    /**
     * Create Pipeline
     */
    public static Pipeline create(String label, String namespace, TaskExecutor state) {
        // Each call returns a new pipeline.
        return new Pipeline(label, namespace, state);
    }
}
