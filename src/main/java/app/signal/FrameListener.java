package app.signal;

/**
 * FrameListener interface
 * <p/>
 * Listener for playback state changes.
 */
public interface FrameListener {

    /**
     * Called when play has started.
     */
    public void onStart();

    /**
     * Called when play has been paused.
     */
    public void onPause();

    /**
     * Called when play has been resumed.
     */
    public void onResume();

    /**
     * Called when play has ended.
     */
    public void onStop();

}
