/*
 * Drives a DownloadThread from a periodic update call: start launches the first thread, and each
 * update either hands at most one queued chunk to the dispatcher or reacts to a queued exception,
 * end of stream, or a connect or read timeout. Reconnection cancels the old thread, discards
 * everything queued, and starts a new thread that shares the same pending list. When not live, an
 * error or end of stream terminates instead of reconnecting. close stops the thread and empties
 * the queue.
 */
package app.signal;

import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class StreamDownloader extends NamedComponent implements TypedStream {
	private static ClassLogger log = ServiceLocator
			.forClass(StreamDownloader.class);
	private URL url = null;
	private long bytesRead = 0;
	private DownloadThread reader = null;
	private String streamName;
	public boolean paused = false;
	public boolean receiving = false;
	private long lastConnectAttempt = System.currentTimeMillis();
	private long lastDataTime = System.currentTimeMillis();
	private boolean connected = false;
	/**
	 * Times are in milliseconds; a retry waits minRetryDelay plus up to retryJitter, so at least
	 * 500 and under 1000 ms.
	 */
	private long connectTimeout = 15000;
	private long readTimeout = 8000;
	private long minRetryDelay = 500;
	private long retryJitter = 500;
	private boolean live = false;
	private int attempt = 0;
	/**
	 * Filled by the download thread with Chunks and exceptions and drained here from the head;
	 * synchronized because both threads use it.
	 */
	private List pending = Collections
			.synchronizedList(new LinkedList());

	public StreamDownloader(String streamName, DecoderConfig config,
			URLConnection urlc) {
		super(config);
		this.url = urlc.getURL();
		this.streamName = streamName;
	}

	public StreamDownloader(String streamName, DecoderConfig config, URL streamURL) {
		super(config);
		this.url = streamURL;
		this.streamName = streamName;
	}

	public final void setLive(boolean live) {
		new StringBuilder().append("Set live to ").append(live).append(" on downloader.");
		this.live = live;
	}

	private synchronized long addBytes(long bytes) {
		this.bytesRead += bytes;
		return this.bytesRead;
	}

	@Override
	public final void start() throws Exception {
		// A second start while a reader exists does nothing.
		if (reader == null) {
			reconnect(0);
		}
	}

	@Override
	public final void onStart() {
		if (reader != null) {
			if (paused) {
				paused = false;
			}
		}
		super.onStart();
	}

	@Override
	public final void pause() throws Exception {
	}

	private void reconnect(long delay) {
		if (reader != null) {
			reader.cancel();
		}
		releasePending();
		this.connected = false;
		this.receiving = false;
		// Set to the time the new thread actually begins connecting, so the connect timeout in
		// update is measured from the end of the delay.
		this.lastConnectAttempt = System.currentTimeMillis() + delay;
		reader = new DownloadThread(this.url, this.streamName, pending,
				delay, this.attempt);
		reader.start();
		this.attempt++;
		new StringBuilder().append("#@#@#@#@#@#@#@#@#@#@#@#@#@#@#@#@#@#@#@          Reconnecting in ")
				.append(delay).append(" ms.");
	}

	@Override
	public final void update() throws Exception {
		if (reader != null) {
			// Until the thread reports started, only the connect timeout is checked; after 15000
			// ms without a connection, a new attempt begins.
			if (!connected) {
				if (reader.started) {
					log.log("Connection " + this.attempt
							+ " established to: " + this.url.toExternalForm());
					new StringBuilder().append("Took ")
							.append(System.currentTimeMillis() - this.lastConnectAttempt)
							.append(" ms to connect.");
					this.connected = true;
					this.lastDataTime = System.currentTimeMillis();
				} else {
					if (System.currentTimeMillis() - this.lastConnectAttempt > this.connectTimeout) {
						this.lastConnectAttempt = System.currentTimeMillis();
						reconnect(this.minRetryDelay
								+ (long) (Math.random() * this.retryJitter));
					}
				}
			} else {
				if (!pending.isEmpty()) {
					final Object pendingItem = pending.get(0);
					if (pendingItem instanceof Chunk) {
						// While paused, the chunk stays at the head of the queue but the data time
						// is still refreshed, so pausing never triggers the read timeout.
						if (!this.paused) {
							final Chunk chunk = (Chunk) pendingItem;
							this.addBytes(chunk.length());
							dispatcher.onFrame(this, chunk);
							chunk.timestamp();
							if (!pending.isEmpty()) {
								pending.remove(0);
							}
						}
						receiving = true;
						this.lastDataTime = System.currentTimeMillis();
					} else {
						// Any non-Chunk entry is taken as an exception from the download thread.
						log.log("Exception, Connection " + this.attempt
								+ " Lost: "
								+ ((Exception) pendingItem).getMessage());
						if (!this.live) {
							terminate();
						} else {
							reconnect(this.minRetryDelay
									+ (long) (Math.random() * this.retryJitter));
						}
						// A reconnect has already emptied the queue, so the check avoids removing
						// from an empty list.
						if (!pending.isEmpty()) {
							pending.remove(0);
						}
					}
				} else {
					// An empty queue with a finished thread means the body ended; a live stream
					// treats that as a lost connection.
					if (reader.finished) {
						if (!this.live) {
							terminate();
						} else {
							log.log("Unexpected End Of Stream, Connection "
									+ attempt + " Lost");
							reconnect(this.minRetryDelay
									+ (long) (Math.random() * this.retryJitter));
						}
					}
					// The read timeout applies whether or not the stream is live: 8000 ms without
					// a chunk forces a reconnect.
					if ((System.currentTimeMillis() - this.lastDataTime) > this.readTimeout) {
						log.log("Read Timeout, Connection " + this.attempt
								+ " Lost");
						new StringBuilder().append("Read timeout detected: ")
								.append(System.currentTimeMillis() - this.lastDataTime);
						this.lastDataTime = System.currentTimeMillis();
						reconnect(this.minRetryDelay
								+ (long) (Math.random() * this.retryJitter));
					}
				}
			}
		}
		// Sets nextDelay to 200 on every call, whichever branch ran.
		nextDelay = 200L;
	}

	@Override
	public final void close() throws Exception {
		// Clearing reader makes later update calls do nothing and lets start connect again.
		if (reader != null) {
			reader.cancel();
			reader = null;
		}
		releasePending();
	}

	/**
	 * Returns every queued Chunk to StreamPool.
	 */
	private void releasePending() {
		// Iterating a synchronizedList requires holding its lock; exception entries are dropped by
		// the clear without release.
		synchronized (this.pending) {
			final Iterator i = this.pending.iterator();
			while (i.hasNext()) {
				final Object x = i.next();
				if (x instanceof Chunk) {
					StreamPool.release((Chunk) x);
				}
			}
			pending.clear();
		}
	}

	public static ClassLogger getLogger() {
		return log;
	}
}
