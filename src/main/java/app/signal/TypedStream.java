package app.signal;

/**
 * Marker interface for a Stream.
 */

public interface TypedStream extends Stream {
}
