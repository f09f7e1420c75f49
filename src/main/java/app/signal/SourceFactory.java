package app.signal;

/**
 * Factory for StreamBuffer instances.
 */
public final class SourceFactory {

    /**
     * Create StreamBuffer instance
     */
    public static StreamBuffer createSource(DecoderConfig config, Stream src) {
        // Each call returns a new buffer over src.
        return new StreamBuffer(config, src);
    }
}
