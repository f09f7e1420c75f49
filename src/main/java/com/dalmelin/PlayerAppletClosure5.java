package com.dalmelin;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * <p>Syncronize prepared frame data with scheduled repaints.</p>
 */

public final class PlayerAppletClosure5
implements ActionListener
{
  private final PlayerApplet applet;

  PlayerAppletClosure5(PlayerApplet applet)
  {
    this.applet = applet;
  }

  @Override
  public final void actionPerformed(ActionEvent event)
  {
    int fill = 0;
    // Skips the tick until the pipeline, buffer and player all exist.
    if (PlayerApplet.getPipeline(applet) == null ||
        PlayerApplet.getPipeline(applet).getCurrentBuffer() == null ||
        PlayerApplet.getPipeline(applet).getPlayer() == null) {
      return;
    }

    try {
      fill =
        (int) ((PlayerApplet.getPipeline(applet).getCurrentBuffer().getFillRatio() * 100.0f));
      // A stalled pause shows immediately, bypassing the 5000 ms hold that protects a recent error
      // status.
      if( PlayerApplet.isPausedFlag(applet) && PlayerApplet.isStalled(applet) ){
        PlayerApplet.getStatusView(applet).setInfoText("paused");
      } else if (System.currentTimeMillis() - PlayerApplet.getStatusTime(applet) >= 5000) {
        if (PlayerApplet.isPausedFlag(applet) && PlayerApplet.isStalled(applet)) {
          PlayerApplet.getStatusView(applet).setInfoText("paused");
        } else if (PlayerApplet.getPipeline(applet).isRacing()) {
          PlayerApplet.getStatusView(applet).setInfoText("connection_race");
        } else if (!PlayerApplet.getPipeline(applet).getPlayer().isPlaying() && fill >= 100) {
          PlayerApplet.getStatusView(applet).setInfoText("please_wait");
        } else if (!PlayerApplet.getPipeline(applet).getPlayer().isPlaying()) {
          PlayerApplet.getStatusView(applet).setPercentText("preparing_audio", fill);
        } else if (System.currentTimeMillis() - PlayerApplet.getStatusTime(applet) > 5000) {
          PlayerApplet.getStatusView(applet).setInfoText(null);
        }
      }

      // The cap applies after the status checks, so the >= 100 test above still sees values over
      // 100.
      if (fill > 100) { fill = 100; }

      applet.showStatus("Buffer Level: " + fill + "%");

      PlayerApplet.getStatusView(applet).setTime(PlayerApplet.getPipeline(applet).getPlayer().getElapsedNanos() / 1000000L);
    } catch (java.lang.NullPointerException ignored) { /* ignore */ }
  }
}
