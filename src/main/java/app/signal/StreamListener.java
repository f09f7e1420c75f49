/*
 * Callbacks for a Stream's open, close, completion, chunks and errors, each given that Stream.
 */
package app.signal;

public interface StreamListener {
    void onOpen(Stream stream);
    void onClose(Stream stream);
    void onComplete(Stream stream);
    void onFrame(Stream stream, Chunk chunk);
    void onError(Stream stream, Throwable err);
}
