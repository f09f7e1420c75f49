package app.signal;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

/**
 * Downloads a playlist on a thread of its own, so the executor thread never waits for it.
 */
public final class PlaylistFetcher {
	private static ClassLogger log = ServiceLocator.forClass(PlaylistFetcher.class);
	private String name;
	private DecoderConfig config;
	private volatile boolean complete = false;
	private String content = null;
	private Exception error = null;

	public PlaylistFetcher(String name, DecoderConfig config) {
		this.name = name;
		this.config = config;
	}

	public final void fetch(final URL url) {
		// The download thread is named after the component's config.
		new Thread(this.config.getName()) {
			@Override
			public final void run() {
				try {
					InputStream in = url.openStream();
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] buffer = new byte[4096];
					int n;
					while ((n = in.read(buffer)) >= 0) {
						out.write(buffer, 0, n);
					}
					in.close();
					// Lines may end in CRLF; only the LF is kept.
					content = out.toString("ISO-8859-1").replace("\r", "");
				} catch (Exception e) {
					log.log("Playlist " + url + " of " + name + " failed: " + e);
					error = e;
				}
				// Set last: complete is volatile, so a thread that sees it true also sees content
				// or error.
				complete = true;
			}
		}.start();
	}

	public final boolean isComplete() {
		return this.complete;
	}

	/**
	 * The playlist text; throws what the fetch met when it failed.
	 */
	public final String getContent() throws Exception {
		// Before isComplete is true, both fields are still null and this returns null.
		if (this.error != null) {
			throw this.error;
		}
		return this.content;
	}
}
