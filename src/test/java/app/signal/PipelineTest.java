/*
 * Runs Pipeline end to end against a local StreamServer serving a mono clip, a paced endless live
 * stream with metadata, a live stream that ends after four passes, and an M3U list pointing at the
 * live path. Each test builds a pipeline through start, waits on its player or racing state with
 * Chains.waitFor, checks what the server was asked for where that matters, and terminates it. The
 * clip test also reads the PCM that the sound device wrote to the PCM_FILE file.
 */
package app.signal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each path of Pipeline, built as the applets build it, on streams served here.
 */
public class PipelineTest {
	private static StreamServer server;
	/**
	 * PCM_FILE must be set: new File(null) throws, so the class would fail to initialise.
	 */
	private static File device = new File(System.getenv("PCM_FILE"));

	@BeforeClass
	public static void serve() throws Exception {
		server = new StreamServer();
		server.serve("/clip", StreamServer.media("mono.aac"), 1, 0, 0, null);
		// Endless at 24000 bytes a second with metadata every 1000 bytes; its first block carries
		// "A - B", which the racing test expects to see reported as title B.
		server.serve("/live", StreamServer.media("tone.aac"), 0, 24000, 1000, "A - B");
		// Four passes and then the connection closes, so the client sees the live stream end.
		server.serve("/short", StreamServer.media("tone.aac"), 4, 24000, 0, null);
		// The playlist body is only the live URL as text.
		server.serve("/list.m3u", server.url("/live").getBytes(), 1, 0, 0, null);
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	private static Pipeline start(String urls, Chains.Events events) {
		final Pipeline pipeline = ResourceFactory.create("test", urls, Chains.EXECUTOR);
		pipeline.setBufferSizes(-1, -1);
		pipeline.addListener(events);
		pipeline.begin();
		return pipeline;
	}

	private static boolean plays(final Pipeline pipeline) throws Exception {
		// getPlayer may be null before the pipeline has built one, so it is checked before
		// isPlaying.
		return Chains.waitFor(15000, new Chains.Condition() {
			public boolean holds() { return pipeline.getPlayer() != null && pipeline.getPlayer().isPlaying(); }
		});
	}

	@Test
	public void playsAnM3uPlaylist() throws Exception {
		Pipeline pipeline = start(server.url("/list.m3u"), new Chains.Events());
		assertTrue(plays(pipeline));
		assertTrue(pipeline.getBufferedMillis() > 0);
		pipeline.terminate();
	}

	@Test
	public void playsTheClipThenTheLiveStream() throws Exception {
		// requests is shared by the whole class, so it is cleared to see only this test's fetches,
		// in order.
		server.requests.clear();
		final Pipeline pipeline = start(server.url("/clip") + "," + server.url("/live"), new Chains.Events());
		assertTrue(plays(pipeline));
		final Player clip = pipeline.getPlayer();
		// A different player that plays means the pipeline has moved from the clip to the second
		// URL.
		assertTrue(Chains.waitFor(15000, new Chains.Condition() {
			public boolean holds() { return pipeline.getPlayer() != clip && pipeline.getPlayer().isPlaying(); }
		}));
		assertEquals("[/clip, /live]", server.requests.toString());
		// Gives the live stream time to reach the device file before it is read.
		Thread.sleep(500);
		pipeline.terminate();
		// the live stream's tone is 1000 Hz on the right; the clip has 440 Hz on both channels
		assertTrue(Chains.share(Chains.samples(Files.readAllBytes(device.toPath())), 1, 1000, 44100) > 0.5);
	}

	@Test
	public void racesTheLiveEntriesAndPlaysTheWinnerAfterItsClip() throws Exception {
		server.requests.clear();
		final Pipeline pipeline = start(server.url("/none") + "," + server.url("/down") + ","
			+ server.url("/clip") + "," + server.url("/live"), new Chains.Events());
		// With two unreachable entries first, the pipeline must be racing within 2 s.
		assertTrue(Chains.waitFor(2000, new Chains.Condition() {
			public boolean holds() { return pipeline.isRacing(); }
		}));
		assertTrue(plays(pipeline));
		assertFalse(pipeline.isRacing());
		final List titles = Collections.synchronizedList(new ArrayList());
		pipeline.addListener(new PlaylistListener() {
			public void onPlaylistEvent(Map attributes) { titles.add(attributes.get("title")); }
		});
		final Player clip = pipeline.getPlayer();
		assertTrue(Chains.waitFor(15000, new Chains.Condition() {
			public boolean holds() { return pipeline.getPlayer() != clip && pipeline.getPlayer().isPlaying(); }
		}));
		// the title is only in the winner's first metadata block, which its first chunk starts
		assertTrue(Chains.waitFor(5000, new Chains.Condition() {
			public boolean holds() { return titles.contains("B"); }
		}));
		assertFalse(server.requests.contains("/none"));
		// The live entry is fetched for the race before the clip that comes ahead of it in the
		// list.
		assertTrue(server.requests.indexOf("/clip") > server.requests.indexOf("/live"));
		pipeline.terminate();
	}

	@Test
	public void reconnectsALiveStreamThatEnds() throws Exception {
		server.requests.clear();
		final Pipeline pipeline = start(server.url("/short"), new Chains.Events());
		assertTrue(plays(pipeline));
		Player player = pipeline.getPlayer();
		// The second request is the reconnect after the four passes have ended.
		assertTrue(Chains.waitFor(20000, new Chains.Condition() {
			public boolean holds() { return server.requests.size() >= 2; }
		}));
		Thread.sleep(3000);
		assertTrue(plays(pipeline));
		// Reconnecting keeps the same Player rather than building a new one.
		assertEquals(player, pipeline.getPlayer());
		pipeline.terminate();
	}

	@Test
	public void aPlaylistThatIsNotFoundReachesTheListeners() throws Exception {
		Chains.Events events = new Chains.Events();
		final Pipeline pipeline = start(server.url("/missing.m3u"), events);
		// A missing playlist ends the pipeline with exactly one FileNotFoundException reported and
		// no race running.
		assertTrue(Chains.waitFor(5000, new Chains.Condition() {
			public boolean holds() { return pipeline.isTerminated(); }
		}));
		assertEquals(1, events.errors.size());
		assertTrue(events.errors.get(0) instanceof FileNotFoundException);
		assertFalse(pipeline.isRacing());
	}

	@Test
	public void bufferSizesReachTheBuffer() throws Exception {
		Pipeline pipeline = start(server.url("/live"), new Chains.Events());
		// Sizes set after begin still reach the current buffer.
		pipeline.setBufferSizes(65536, 131072);
		Thread.sleep(1500);
		// 24000 bytes a second fill a 64 KiB buffer in more than 2 s
		assertTrue(pipeline.getCurrentBuffer().isBuffering());
		assertTrue(pipeline.getCurrentBuffer().getFillRatio() < 1);
		assertTrue(plays(pipeline));
		pipeline.terminate();
	}

	@Test
	public void aDeferredPipelineKeepsItsPlayerThroughAPause() throws Exception {
		final Pipeline pipeline = ResourceFactory.create("test", server.url("/live"), Chains.EXECUTOR);
		// The first begin only prepares a deferred pipeline; the second begin, once isReady holds,
		// starts playback.
		pipeline.setDeferred(true);
		pipeline.begin();
		assertTrue(Chains.waitFor(10000, new Chains.Condition() {
			public boolean holds() { return pipeline.isReady(); }
		}));
		pipeline.begin();
		assertTrue(plays(pipeline));
		final Player player = pipeline.getPlayer();
		// suspend stops the player, and the next begin resumes on that same Player.
		pipeline.suspend();
		assertTrue(Chains.waitFor(5000, new Chains.Condition() {
			public boolean holds() { return !player.isPlaying(); }
		}));
		pipeline.begin();
		assertTrue(plays(pipeline));
		assertEquals(player, pipeline.getPlayer());
		pipeline.terminate();
	}

	@Test
	public void aRaceThatNoSourceWinsEndsWithThePipeline() throws Exception {
		Pipeline pipeline = start(server.url("/none") + "," + server.url("/down") + ","
			+ server.url("/none") + "," + server.url("/gone"), new Chains.Events());
		// With every entry unreachable the race is still running after 3 s.
		Thread.sleep(3000);
		assertTrue(pipeline.isRacing());
		pipeline.terminate();
		assertTrue(Chains.waitFor(2000, new Chains.Condition() {
			public boolean holds() {
				// Passes only when no live thread is a SourceRacer, so terminate must end every
				// racer thread.
				for (Iterator i = Thread.getAllStackTraces().keySet().iterator(); i.hasNext();) {
					if (i.next() instanceof SourceRacer) {
						return false;
					}
				}
				return true;
			}
		}));
	}
}
