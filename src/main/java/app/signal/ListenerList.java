package app.signal;

import java.util.ArrayList;

/**
 * Forwards every event to each registered {@code StreamListener}.
 * <pre>
 * // create a list
 * ListenerList listeners = new ListenerList();
 * listeners.addListener(myListener);
 * listeners.removeListener(myClosedListener);
 * </pre>
 * A listener may remove itself while it handles an event; the remaining
 * listeners are still notified.
 */
public final class ListenerList implements StreamListener
{
  /**
   * Holds StreamListener entries in registration order, which is also notification order.
   * Duplicates are kept, so a listener added twice is notified twice.
   */
  private ArrayList listeners;

  /**
   * Constructs a new, empty ListenerList.
   */
  public ListenerList()
  {
    this.listeners = new ArrayList();
  }

  /**
   * Passes the error to every registered listener.
   *
   * @param source source stream.
   * @param error exception to be sent.
   * @see StreamListener#onError(Stream, java.lang.Throwable)
   */
  @Override
  public final void onError(Stream source, Throwable error)
  {
    // The size is read on every pass, so a listener added during dispatch is notified in the same
    // pass. An exception thrown by a listener stops the pass and reaches the caller.
    int index = 0;
    StreamListener listener;
    while (index < listeners.size())
    {
      listener = (StreamListener) listeners.get(index);
      listener.onError(source, error);
      // stay on this index when the list shifted under it, as when the listener removed itself
      if (index < listeners.size() && listeners.get(index) == listener)
        index++;
    }
  }

  /**
   * Passes the completion event to every registered listener.
   *
   * @param source source stream.
   */
  @Override
  public final void onComplete(Stream source)
  {
    // Same dispatch rules as onError.
    int index = 0;
    StreamListener listener;
    while (index < listeners.size())
    {
      listener = (StreamListener) listeners.get(index);
      listener.onComplete(source);
      // stay on this index when the list shifted under it, as when the listener removed itself
      if (index < listeners.size() && listeners.get(index) == listener)
        index++;
    }
  }

  /**
   * Passes the frame event to every registered listener.
   *
   * @param source the stream that the event originated from.
   * @param chunk  the frame data.
   * @see StreamListener#onFrame(Stream, Chunk)
   */
  @Override
  public final void onFrame(Stream source, Chunk chunk)
  {
    int index = 0;
    StreamListener listener;
    while (index < listeners.size())
    {
      listener = (StreamListener) listeners.get(index);
      listener.onFrame(source, chunk);
      // stay on this index when the list shifted under it, as when the listener removed itself
      if (index < listeners.size() && listeners.get(index) == listener)
        index++;
    }
  }

  /**
   * Passes the open event to every registered listener.
   *
   * @param source source stream.
   */
  @Override
  public final void onOpen(Stream source)
  {
    int index = 0;
    StreamListener listener;
    while (index < listeners.size())
    {
      listener = (StreamListener) listeners.get(index);
      listener.onOpen(source);
      // stay on this index when the list shifted under it, as when the listener removed itself
      if (index < listeners.size() && listeners.get(index) == listener)
        index++;
    }
  }

  /**
   * Passes the close event to every registered listener.
   *
   * @param source source stream.
   */
  @Override
  public final void onClose(Stream source)
  {
    int index = 0;
    StreamListener listener;
    while (index < listeners.size())
    {
      listener = (StreamListener) listeners.get(index);
      listener.onClose(source);
      // stay on this index when the list shifted under it, as when the listener removed itself
      if (index < listeners.size() && listeners.get(index) == listener)
        index++;
    }
  }

  /**
   * Adds a listener.
   *
   * @param listener to be added
   */
  public final void addListener(StreamListener listener)
  {
    // No duplicate check; each addition is notified separately.
    listeners.add(listener);
  }

  /**
   * Removes the first occurrence of the listener, if present.
   *
   * @param listener to be deleted
   * @return true if the listener was registered.
   */
  public final boolean removeListener(StreamListener listener)
  {
    // Matches by equals. May be called from inside a handler; dispatch keeps its place.
    return listeners.remove(listener);
  }


  /**
   * Removes all listeners.
   */
  public final void clearListeners()
  {
    // Called during dispatch, this ends the pass after the running listener returns.
    listeners.clear();
  }
}
