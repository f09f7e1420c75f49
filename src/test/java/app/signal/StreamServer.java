/*
 * Gives tests an HTTP server on a free loopback port that serves byte arrays per path. serve
 * registers a handler that records each request path, writes the data repeat times or endlessly,
 * inserts ICY metadata blocks when the client sends Icy-MetaData: 1, and paces by sleeping after
 * every 1024 bytes. icyBlock builds those blocks, media reads test files from the classpath, and
 * stop shuts the server down.
 */
package app.signal;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Serves test streams on this machine: each path sends its bytes a number of times, paced, with
 * ICY metadata every metaInt bytes to a client that asks for it; other paths answer 404.
 */
public final class StreamServer {
	/**
	 * Synchronized because handlers add to it on pool threads while tests read it.
	 */
	public final List requests = Collections.synchronizedList(new ArrayList());
	private HttpServer server;

	public StreamServer() throws Exception {
		// Port 0 lets the system pick a free port, which url reads back.
		this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		this.server.setExecutor(Executors.newCachedThreadPool());
		this.server.start();
	}

	public String url(String path) {
		return "http://127.0.0.1:" + this.server.getAddress().getPort() + path;
	}

	/**
	 * Serves data repeat times over (0 for endless) at about bytesPerSecond; a metaInt above 0
	 * sends the title in the first metadata block.
	 */
	public void serve(final String path, final byte[] data, final int repeat, final int bytesPerSecond,
			final int metaInt, final String title) {
		this.server.createContext(path, new HttpHandler() {
			public void handle(HttpExchange exchange) {
				requests.add(path);
				boolean icy = metaInt > 0 && "1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData"));
				try {
					if (icy) {
						exchange.getResponseHeaders().add("icy-metaint", "" + metaInt);
					}
					// A length of 0 sends the body chunked, with no fixed length.
					exchange.sendResponseHeaders(200, 0);
					OutputStream out = exchange.getResponseBody();
					long start = System.currentTimeMillis();
					long sent = 0;
					int audio = 0;
					for (int r = 0; repeat == 0 || r < repeat; r++) {
						for (int i = 0; i < data.length; i++) {
							if (icy && audio == metaInt) {
								// Only blocks sent before 2 * metaInt bytes carry the title: with
								// metaInt 1000 the block at sent 1000 has it and the block at sent
								// 2000 is empty.
								byte[] block = icyBlock(sent < metaInt * 2 ? title : null);
								out.write(block);
								audio = 0;
							}
							out.write(data[i]);
							audio++;
							if (++sent % 1024 == 0 && bytesPerSecond > 0) {
								// At 24000 bytes a second, after 2048 bytes the due time is start
								// + 85 ms.
								long due = start + sent * 1000 / bytesPerSecond;
								out.flush();
								Thread.sleep(Math.max(0, due - System.currentTimeMillis()));
							}
						}
					}
					out.close();
				} catch (Exception e) {
				}
				exchange.close();
			}
		});
	}

	public static byte[] icyBlock(String title) {
		if (title == null) {
			return new byte[1];
		}
		byte[] text = ("StreamTitle='" + title + "';StreamUrl='';").getBytes();
		// The text is zero-padded to a multiple of 16 and the first byte counts 16-byte units: a
		// 40-byte text gives 3, then 48 bytes, 49 in all.
		byte[] block = new byte[1 + (text.length + 15) / 16 * 16];
		block[0] = (byte) ((text.length + 15) / 16);
		System.arraycopy(text, 0, block, 1, text.length);
		return block;
	}

	public static byte[] media(String name) throws Exception {
		InputStream in = StreamServer.class.getResourceAsStream("/media/" + name);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	public void stop() {
		this.server.stop(0);
	}
}
