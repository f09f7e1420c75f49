package app.signal;

/**
 * Factory for Pipeline instances.
 */
public final class ResourceFactory {

    /**
     * Create Pipeline
     */
    public static Pipeline create(String name, String urls, TaskExecutor executor) {
        // Each call returns a new pipeline.
        return new Pipeline(name, urls, executor);
    }
}
