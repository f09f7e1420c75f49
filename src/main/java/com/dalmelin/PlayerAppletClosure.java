package com.dalmelin;

import java.util.Map;

import app.signal.PlaylistListener;

/**
 * Receives song metadata updates
 */

public final class PlayerAppletClosure
implements PlaylistListener
{
  private final PlayerApplet applet;

  public PlayerAppletClosure(PlayerApplet applet)
  {
    this.applet = applet;
  }

  @Override
  public final void onPlaylistEvent(Map comments)
  {
    // Missing keys produce "null" in the text. A null comments map throws.
    String title = (String)comments.get( "title" );
    String artist = (String)comments.get( "artist" );
    StringBuilder buf = new StringBuilder();
    buf.append(title).append(" by ").append(artist);
    PlayerApplet.setInfoText(applet, buf.toString());
  }
}
