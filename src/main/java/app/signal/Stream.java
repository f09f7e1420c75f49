/*
 * A FrameListener that also lets StreamListener objects register and unregister.
 */
package app.signal;

public interface Stream extends FrameListener {
    void addListener(StreamListener listener);
    boolean removeListener(StreamListener listener);
}
