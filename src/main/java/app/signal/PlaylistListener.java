/*
 * Callback that receives a map of playlist attributes; Pipeline forwards its current decoder's
 * playlist events to each registered listener.
 */
package app.signal;

import java.util.Map;

public interface PlaylistListener {
	public void onPlaylistEvent(Map attributes);
}
