/*
 * Creates a new PlaylistFetcher from a name and a scheduling handle on each call.
 */
package app.signal;

public final class FetcherFactory {
	
	public static PlaylistFetcher create(String name, DecoderConfig dc) {
		return new PlaylistFetcher(name, dc);
	}

}
