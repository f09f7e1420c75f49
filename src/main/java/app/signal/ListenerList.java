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
   * @param d     source stream.
   * @param error exception to be sent.
   * @see StreamListener#onError(Stream, java.lang.Throwable)
   */
  @Override
  public final void onError(Stream d, Throwable error)
  {
    // The size is read on every pass, so a listener added during dispatch is notified in the same
    // pass. An exception thrown by a listener stops the pass and reaches the caller.
    int capacity = 0;
    StreamListener listener;
    while (capacity < listeners.size())
    {
      listener = (StreamListener) listeners.get(capacity);
      listener.onError(d, error);
      // stay on this index when the list shifted under it, as when the listener removed itself
      if (capacity < listeners.size() && listeners.get(capacity) == listener)
        capacity++;
    }
  }

  /**
   * Passes the completion event to every registered listener.
   *
   * @param d source stream.
   */
  @Override
  public final void onComplete(Stream d)
  {
    // Same dispatch rules as onError.
    int capacity = 0;
    StreamListener listener;
    while (capacity < listeners.size())
    {
      listener = (StreamListener) listeners.get(capacity);
      listener.onComplete(d);
      // stay on this index when the list shifted under it, as when the listener removed itself
      if (capacity < listeners.size() && listeners.get(capacity) == listener)
        capacity++;
    }
  }

  /**
   * Passes the frame event to every registered listener.
   *
   * @param d the stream that the event originated from.
   * @param e the frame data.
   * @see StreamListener#onFrame(Stream, Chunk)
   */
  @Override
  public final void onFrame(Stream d, Chunk e)
  {
    int capacity = 0;
    StreamListener listener;
    while (capacity < listeners.size())
    {
      listener = (StreamListener) listeners.get(capacity);
      listener.onFrame(d, e);
      // stay on this index when the list shifted under it, as when the listener removed itself
      if (capacity < listeners.size() && listeners.get(capacity) == listener)
        capacity++;
    }
  }

  /**
   * Passes the open event to every registered listener.
   *
   * @param d source stream.
   */
  @Override
  public final void onOpen(Stream d)
  {
    int capacity = 0;
    StreamListener listener;
    while (capacity < listeners.size())
    {
      listener = (StreamListener) listeners.get(capacity);
      listener.onOpen(d);
      // stay on this index when the list shifted under it, as when the listener removed itself
      if (capacity < listeners.size() && listeners.get(capacity) == listener)
        capacity++;
    }
  }

  /**
   * Passes the close event to every registered listener.
   *
   * @param d source stream.
   */
  @Override
  public final void onClose(Stream d)
  {
    int capacity = 0;
    StreamListener listener;
    while (capacity < listeners.size())
    {
      listener = (StreamListener) listeners.get(capacity);
      listener.onClose(d);
      // stay on this index when the list shifted under it, as when the listener removed itself
      if (capacity < listeners.size() && listeners.get(capacity) == listener)
        capacity++;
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
