package app.signal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Plays into the sound device stand-in (stubs/asound.conf), which writes to the file PCM_FILE.
 */
public class PlayerTest {
	private static StreamServer server;
	private static File device = new File(System.getenv("PCM_FILE"));

	@BeforeClass
	public static void serve() throws Exception {
		server = new StreamServer();
		server.serve("/tone", StreamServer.media("tone.aac"), 1, 0, 0, null);
		server.serve("/live", StreamServer.media("tone.aac"), 0, 24000, 0, null);
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	private static Player player(String path, boolean live, Chains.Events events) throws Exception {
		Player player = StreamFactory.create(Chains.EXECUTOR.createHandle("player"), Chains.decoder(server.url(path), live));
		player.addListener(events);
		return player;
	}

	private static short[] play(float volume) throws Exception {
		final Chains.Events events = new Chains.Events();
		Player player = player("/tone", false, events);
		player.setVolume(volume);
		player.begin();
		assertTrue(Chains.waitFor(20000, new Chains.Condition() {
			public boolean holds() { return events.names.contains("onComplete"); }
		}));
		// 23552 frames at 44100 Hz is about 0.534 s of play, allowed 10 ms either way.
		assertEquals(23552 / 44100.0, player.getElapsedNanos() / 1e9, 0.01);
		return Chains.samples(Files.readAllBytes(device.toPath()));
	}

	@Test
	public void playsTheStreamAtItsVolumeAndCompletes() throws Exception {
		short[] full = play(1.0f);
		assertEquals(23552 * 2, full.length);
		assertTrue(Chains.share(full, 0, 440, 44100) > 0.9);
		assertTrue(Chains.share(full, 1, 1000, 44100) > 0.9);
		short[] half = play(0.5f);
		// Halving the volume halves the left channel's RMS, within 0.01 of the ratio.
		assertEquals(0.5, Chains.rms(half, 0) / Chains.rms(full, 0), 0.01);
	}

	@Test
	public void pauseHoldsTheSamplesAndBeginGoesOn() throws Exception {
		Chains.Events events = new Chains.Events();
		final Player player = player("/live", true, events);
		player.begin();
		assertTrue(Chains.waitFor(10000, new Chains.Condition() {
			public boolean holds() { return player.isPlaying(); }
		}));
		player.suspend();
		// The first sleep lets samples already in flight land; after it the file must not grow for
		// a whole second.
		Thread.sleep(500);
		long held = device.length();
		Thread.sleep(1000);
		assertEquals(held, device.length());
		assertFalse(player.isPlaying());
		player.begin();
		assertTrue(Chains.waitFor(5000, new Chains.Condition() {
			public boolean holds() { return device.length() > 0 && player.isPlaying(); }
		}));
		assertTrue(device.length() > held);
		player.terminate();
		// terminate reports onComplete even on an endless stream.
		assertTrue(events.names.contains("onComplete"));
	}
}
