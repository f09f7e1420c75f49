/*
 * Drives HeadlessApplet through its script-facing methods, with HeadlessPage supplying parameters
 * from a name/value array and the working directory as base URL. One test plays an endless paced
 * stream with metadata and checks status strings, song fields, volume clamping, pause, stop and
 * the leave-and-return cycle. Another checks that externalrace fetches nothing until startPlaying,
 * and the last checks how errors set the status for five seconds.
 */
package com.dalmelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import app.signal.Chains;
import app.signal.StreamServer;

/**
 * Drives HeadlessApplet as a page script does, through the page that HeadlessPage gives it.
 */
public class HeadlessAppletTest {
	private static StreamServer server;

	@BeforeClass
	public static void serve() throws Exception {
		server = new StreamServer();
		// Metadata every 2000 bytes; the first block's "Some Artist - Some Title" is split by the
		// applet into artist and title.
		server.serve("/live", StreamServer.media("tone.aac"), 0, 24000, 2000, "Some Artist - Some Title");
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	/**
	 * parameters alternates names and values, so its length must be even.
	 */
	private static HeadlessApplet applet(String[] parameters) throws Exception {
		Map map = new HashMap();
		for (int i = 0; i < parameters.length; i += 2) {
			map.put(parameters[i], parameters[i + 1]);
		}
		HeadlessApplet applet = new HeadlessApplet();
		HeadlessPage.host(applet, map, new File(".").toURI().toURL());
		applet.init();
		applet.start();
		return applet;
	}

	private static boolean status(final HeadlessApplet applet, final String status) throws Exception {
		return Chains.waitFor(15000, new Chains.Condition() {
			public boolean holds() { return applet.getPlayerStatus().equals(status); }
		});
	}

	@Test
	public void playsPausesStopsAndTellsTheSong() throws Exception {
		// An empty streamurl with streamurl_1 set still plays, from the numbered parameter.
		final HeadlessApplet applet = applet(new String[] {"streamurl", "", "streamurl_1", server.url("/live")});
		assertTrue(status(applet, "Playing"));
		assertEquals("true", applet.isPlaying());
		assertTrue(Chains.waitFor(5000, new Chains.Condition() {
			public boolean holds() { return applet.getSongTitle().equals("Some Title"); }
		}));
		assertEquals("Some Artist", applet.getSongArtist());
		assertEquals("Some Title", applet.getCommentValue("title"));
		assertNotEquals("0", applet.getLastSongChange());
		assertEquals("100", applet.getVolume());
		applet.setVolume("50");
		assertEquals("50", applet.getVolume());
		// A volume above 100 is clamped to 100.
		applet.setVolume("150");
		assertEquals("100", applet.getVolume());
		assertTrue(applet.getBufferMillis() > 0);
		// Play time is six spaces, then minutes and seconds, still under a minute here.
		assertTrue(applet.getPlayTime().matches(" {6}00:\\d\\d"));
		assertTrue(applet.getLogLine().length() > 0);

		applet.pauseUnpause();
		assertEquals("true", applet.isPaused());
		assertTrue(status(applet, "Paused"));
		applet.pauseUnpause();
		assertTrue(status(applet, "Playing"));

		applet.stopPlaying();
		assertEquals("true", applet.isStopped());
		assertEquals("Stopped", applet.getPlayerStatus());
		applet.startPlaying();
		assertTrue(status(applet, "Playing"));
		// the browser leaves the page and comes back
		applet.stop();
		applet.start();
		assertTrue(Chains.waitFor(15000, new Chains.Condition() {
			public boolean holds() { return applet.getBufferMillis() > 0; }
		}));
		assertEquals("100", applet.getVolume());
		applet.destroy();
	}

	@Test
	public void externalRaceWaitsForStartPlaying() throws Exception {
		server.requests.clear();
		final HeadlessApplet applet = applet(new String[] {"streamurl", server.url("/live"), "externalrace", "TRUE"});
		Thread.sleep(1000);
		assertEquals("Stopped", applet.getPlayerStatus());
		// After a second nothing has been fetched; the race reports true later, and only
		// startPlaying then plays.
		assertEquals(0, server.requests.size());
		assertTrue(Chains.waitFor(10000, new Chains.Condition() {
			public boolean holds() { return applet.getRaceStatus().equals("true"); }
		}));
		applet.startPlaying();
		assertTrue(status(applet, "Playing"));
		applet.destroy();
	}

	@Test
	public void showsAnErrorForFiveSeconds() throws Exception {
		HeadlessApplet applet = applet(new String[] {"streamurl", server.url("/missing.m3u")});
		// The missing playlist shows the down message, and after five seconds the status returns
		// to Playing.
		assertTrue(status(applet, "The stream is down"));
		Thread.sleep(5100);
		assertEquals("Playing", applet.getPlayerStatus());
		// decodeError maps an IOException and a FileNotFoundException to different messages at
		// once.
		applet.decodeError(new java.io.IOException());
		assertEquals("Error while downloading the stream", applet.getPlayerStatus());
		applet.decodeError(new FileNotFoundException());
		assertEquals("The stream is down", applet.getPlayerStatus());
		applet.destroy();
	}
}
