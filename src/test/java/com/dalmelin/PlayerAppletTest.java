/*
 * Runs PlayerApplet on a local stream paced at 16000 bytes a second and reads its Swing panel,
 * finding each child of the content pane by its tooltip text. One test follows the info line from
 * the prepare percentage to the station label, then the clock, the volume slider reaching the
 * player, the pause, play and stop buttons, and an error that holds the info line. The other waits
 * for the song line built from stream metadata.
 */
package com.dalmelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSlider;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import app.signal.Chains;
import app.signal.StreamServer;

/**
 * Runs the visible player on streams served here and reads its panel.
 */
public class PlayerAppletTest {
	private static StreamServer server;

	@BeforeClass
	public static void serve() throws Exception {
		server = new StreamServer();
		server.serve("/plain", StreamServer.media("tone.aac"), 0, 16000, 0, null);
		server.serve("/song", StreamServer.media("tone.aac"), 0, 16000, 2000, "Some Artist - Some Title");
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	private static PlayerApplet applet(String path) throws Exception {
		Map map = new HashMap();
		map.put("streamurl", server.url(path));
		map.put("streamlbl", "Local Station");
		PlayerApplet applet = new PlayerApplet();
		HeadlessPage.host(applet, map, new File(".").toURI().toURL());
		applet.init();
		applet.start();
		return applet;
	}

	/**
	 * Each child is cast to JComponent before its tooltip is compared; null when none matches.
	 */
	private static JComponent part(PlayerApplet applet, String tooltip) {
		Component[] parts = applet.getContentPane().getComponents();
		for (int i = 0; i < parts.length; i++) {
			if (tooltip.equals(((JComponent) parts[i]).getToolTipText())) {
				return (JComponent) parts[i];
			}
		}
		return null;
	}

	/**
	 * Polls for up to 10 s; label must be a JLabel.
	 */
	private static boolean shows(final JComponent label, final String prefix) throws Exception {
		return Chains.waitFor(10000, new Chains.Condition() {
			public boolean holds() { return ((JLabel) label).getText().startsWith(prefix); }
		});
	}

	@Test
	public void showsItsStatusAndClockAndObeysItsButtons() throws Exception {
		final PlayerApplet applet = applet("/plain");
		JComponent info = part(applet, "Station and song");
		JComponent clock = part(applet, "Play time");
		assertTrue(shows(info, "Preparing audio "));
		// The prepare line ends in a whole percentage.
		assertTrue(((JLabel) info).getText().matches("Preparing audio \\d+%"));
		assertTrue(shows(info, "Local Station"));
		assertTrue(shows(clock, "00:01"));

		((JSlider) part(applet, "Volume")).setValue(50);
		// A slider value of 50 reaches the player as volume 0.5.
		assertEquals(0.5f, PlayerApplet.getPipeline(applet).getPlayer().getVolume(), 0.001);

		((AbstractButton) part(applet, "Pause")).doClick();
		assertTrue(shows(info, "Paused"));
		((AbstractButton) part(applet, "Play")).doClick();
		assertTrue(shows(info, "Local Station"));
		((AbstractButton) part(applet, "Stop")).doClick();
		assertTrue(shows(info, "Stopped"));
		((AbstractButton) part(applet, "Play")).doClick();
		assertTrue(shows(info, "Local Station"));

		// an error holds the info line for 5 s
		applet.decodeError(new FileNotFoundException());
		// At 4 s the error text still shows; shows then waits for the station label to return.
		Thread.sleep(4000);
		assertEquals("The stream is down", ((JLabel) info).getText());
		assertTrue(shows(info, "Local Station"));
		applet.stop();
		applet.destroy();
	}

	@Test
	public void showsTheSong() throws Exception {
		PlayerApplet applet = applet("/song");
		// The song line reads title by artist, taken from the "Artist - Title" metadata.
		assertTrue(shows(part(applet, "Station and song"), "Some Title by Some Artist"));
		applet.stop();
		applet.destroy();
	}
}
