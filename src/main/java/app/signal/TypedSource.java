package app.signal;

/**
 * Marker interface for a Stream.
 */

public interface TypedSource extends Stream {
}
