package com.dalmelin;

import app.signal.Chunk;
import app.signal.Session;
import app.signal.Stream;
import app.signal.StreamListener;

/**
 * Makes sure errors get reported
 */

public final class PlayerAppletClosure3
implements StreamListener
{
  private final PlayerApplet applet;

  PlayerAppletClosure3(PlayerApplet applet)
  {
    this.applet = applet;
  }

  @Override
  public final void onError(Stream producer, Throwable error)
  {
    // Goes to stderr directly, and the stack trace then goes through reportError.
    System.err.println( "Producer " + producer.toString() + " had error: " );

    applet.reportError(error);
    applet.decodeError(error);
  }

  @Override
  public final void onComplete(Stream producer)
  {
    PlayerApplet.getLog(applet).log("Producer "+producer.toString()+" finished.");
  }

  @Override
  public final void onFrame(Stream producer, Chunk frame)
  {
    PlayerApplet.getLog(applet).log("Producer "+producer.toString()+" produced "+frame.length()+" bytes.");
  }

  @Override
  public final void onOpen(Stream producer)
  {
    PlayerApplet.getLog(applet).log("Producer "+producer.toString()+" started.");
    if (producer instanceof Session) {
      // Only Session producers carry an id to show in the status view.
      PlayerApplet.getStatusView(applet).setInfoText(((Session)producer).getSessionId());
    }
    // A new open clears the stalled state, so the pause label goes back to "pausing".
    PlayerApplet.setStalled(applet,false);
  }

  @Override
  public final void onClose(Stream producer)
  {
    PlayerApplet.getLog(applet).log("Producer "+producer.toString()+" stopped.");
    // Closing while paused marks the stream stalled. This is the only place stalled becomes true,
    // and it selects the "paused" label.
    if (PlayerApplet.isPausedFlag(applet)) { PlayerApplet.setStalled(applet,true); }
  }
}
