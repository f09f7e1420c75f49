/*
 * Background thread that, after an optional delay, opens an HTTP connection with fixed request
 * headers, reads the body in blocks and appends each block as a Chunk to a shared list. Any
 * failure is logged, and the exception itself is appended to the same list instead. The owner
 * polls started and finished, reads the list, and can stop the thread with cancel. Cancel only
 * sets a flag that is checked between steps, so it does not interrupt a blocked read. Only the
 * first chunk of a connection carries the start property with the ICY metadata interval.
 */
package app.signal;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

public final class DownloadThread extends Thread {

	private String userId;
	private URL url;
	private URLConnection connection;
	private InputStream input;
	private byte[] buffer = new byte[8192];
	/**
	 * Shared with the owner; it receives Chunk objects and, on failure, the thrown exception, in
	 * arrival order.
	 */
	private List sink;
	/**
	 * started is set once the connection is open and not cancelled. finished is set only after a
	 * normal end, never on failure or on an early return.
	 */
	public boolean started = false;
	public boolean finished = false;
	private long contentLength = -1;
	private long delayMillis = 0;
	private String host = "";
	/**
	 * This connection's ICY metadata interval, handed on with its first chunk.
	 */
	private String metaInterval = "0";
	/**
	 * Volatile because cancel runs on another thread while run checks this flag.
	 */
	private volatile boolean cancelled = false;

	public final void cancel() {
		this.cancelled = true;
	}

	public DownloadThread(URL url, String userId, List sink,
			long delayMillis, int attempt) {
		// The first attempt, 0, is not logged; attempt 1 is logged as "Attempt 2".
		if (attempt != 0) {
			StreamDownloader.getLogger().log(
					"Attempt " + (attempt + 1) + " hitting "
							+ url.toExternalForm());
		}
		this.host = url.getHost();
		this.url = url;
		this.userId = userId;
		this.sink = sink;
		this.delayMillis = delayMillis;
	}

	/**
	 * Logs the class and message, then the stack trace one trimmed, indented line at a time,
	 * skipping the first line, which printStackTrace fills with the exception's own description.
	 */
	private static void logError(final Throwable t) {
		StreamDownloader.getLogger().log(
				"Exception class: " + t.getClass().getName());
		StreamDownloader.getLogger().log("Exception message: " + t.getMessage());
		final StringWriter sw = new StringWriter();
		final PrintWriter pw = new PrintWriter(sw);
		t.printStackTrace(pw);
		pw.flush();
		final String stacktrace = sw.getBuffer().toString();
		final String[] lines = stacktrace.split("\n");
		for (int i = 1; i < lines.length; i++) {
			StreamDownloader.getLogger().log("  " + lines[i].trim());
		}
	}

	@Override
	public final void run() {
		try {
			try {
				// An interruption during the delay ends the thread without adding anything to the
				// sink or setting finished.
				Thread.sleep(this.delayMillis);
			} catch (InterruptedException iex) {
				return;
			}
			if (cancelled) {
				return;
			}
			this.connection = this.url.openConnection();
			if (this.connection == null) {
				throw new Exception("connection was null");
			}
			this.connection.addRequestProperty("Host", this.host);
			this.connection.addRequestProperty("User-Agent",
					"WaveTuner/3.21 (UID/" + this.userId + " "
							+ "Java/" + System.getProperty("java.version")
							+ " " + System.getProperty("os.arch") + " "
							+ System.getProperty("os.name") + "/"
							+ System.getProperty("os.version") + ")");
			this.connection.addRequestProperty("Icy-MetaData", "1");
			this.connection.addRequestProperty("If-Modified-Since",
					"Fri, 31 Dec 1999 23:59:59 GMT");
			this.connection.addRequestProperty("Pragma", "no-cache");
			this.connection.addRequestProperty("Connection", "close");
			this.connection.setUseCaches(false);
			this.connection.connect();
			if (cancelled) {
				
			} else {
				started = true;
				// Because of the cast, a non-HTTP URL throws ClassCastException here, which the
				// RuntimeException handler reports through the sink.
				int responseCode = ((HttpURLConnection) this.connection).getResponseCode();
				// Any status of 400 or above becomes an IOException, so the owner receives it as
				// an exception entry.
				if (responseCode > 399) {
					throw new IOException("Server responded with error: "
							+ responseCode);
				}
				this.contentLength = this.connection.getContentLength();
				this.input = this.connection.getInputStream();
				if (input == null) {
					throw new Exception("stream was null");
				}
				String header;            	
				try {
	                header = connection.getHeaderField("X-Hostname");
	                if (header != null) {
						StreamDownloader.getLogger().log(
								"Connected to server: " + header);
					}
				} catch (Throwable ignored) {
				}
				try {
	                header = connection.getHeaderField("Icy-MetaInt");
	                if (header != null) {
	                	// A non-numeric header throws here and is swallowed, leaving both
	                	// intervals at their earlier values.
	                	IcyConfig.metaInterval = Integer.parseInt(header);
	                	this.metaInterval = header;
						StreamDownloader.getLogger().log(
								"ICY metadata is supported by server with interval: "
										+ IcyConfig.metaInterval);
					}
				} catch (Throwable ignored) {
				}
				int bytesRead = 0; 
				int totalBytesRead = 0;
				int minBufferSize = 4000;
				boolean isFirst = true;
				// Data accumulates at buffer offset totalBytesRead and is emitted only once more
				// than 4000 bytes are held. For example, reads of 3000 then 2000 bytes emit one
				// 5000-byte chunk and restart at offset 0. The loop ends at end of stream (-1), on
				// cancel or on interrupt.
				while (bytesRead >= 0 && !cancelled) {
					bytesRead = input.read(buffer, totalBytesRead,
							buffer.length - totalBytesRead);
					if (cancelled) {
						break;
					}
					if (Thread.interrupted()) {
						break;
					}
					if (bytesRead > 0) {
						totalBytesRead += bytesRead;
						if (totalBytesRead > minBufferSize) {
							if (cancelled) {
								break;
							}
							emitChunk(buffer, totalBytesRead, isFirst);
							isFirst = false;
							totalBytesRead = 0;
						}
					}
				}
				// Bytes still below the threshold when the loop ends are emitted as a final chunk
				// unless cancelled.
				if (totalBytesRead > 0) {
					if (cancelled) {
						
					} else {
						emitChunk(buffer, totalBytesRead, isFirst);
					}
				}
			}
			if (this.input != null) {
				this.input.close();
			}
			((HttpURLConnection) connection).disconnect();
			this.finished = true;
		} catch (RuntimeException e) {
			logError(e);
			if (input != null) {
				try {
					input.close();
				} catch (IOException ignored) {
				}
			}
			this.sink.add(e);
		} catch (Exception e) {
			logError(e);
			if (input != null) {
				try {
					input.close();
				} catch (IOException ignored) {
				}
			}
			this.sink.add(e);
		}
	}

	private void emitChunk(byte[] buffer, int len, boolean isFirst) {
		// Only the first chunk of a connection carries the "start" property, valued with the
		// connection's metadata interval.
		if (isFirst) {
			this.sink.add(StreamPool.obtainWithProperties(buffer, 0,
					len, "start", this.metaInterval));
		} else {
			this.sink.add(StreamPool.obtain(buffer, 0, len));
		}
	}
}
