/*
 * Applet that builds a Pipeline from its stream parameters and connects the panel's play, pause,
 * stop and volume controls to it. The controls keep the playing and paused flags and call begin,
 * suspend or terminate; stop throws the pipeline away and builds a new one. A 250 ms Swing timer
 * runs StatusUpdater, which reads the buffer fill and the player's time and picks the panel's info
 * text. Listeners on the pipeline feed metadata, errors and open/close events back through the
 * static accessors. The flags, stalled and statusTime are shared by the controls, the listeners
 * and the timer.
 */
package com.dalmelin;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.JPanel;
import javax.swing.Timer;

import app.signal.BufferPoolFactory;
import app.signal.Chunk;
import app.signal.ClassLogger;
import app.signal.DecoderStateFactory;
import app.signal.Pipeline;
import app.signal.PlayerPanel;
import app.signal.PlaylistListener;
import app.signal.ResourceFactory;
import app.signal.ServiceLocator;
import app.signal.Session;
import app.signal.Stream;
import app.signal.StreamListener;
import app.signal.StreamPool;
import app.signal.TaskExecutor;

/**
 * <p>The visible player: a panel with play, pause and stop buttons, info line, clock and volume.</p>
 */
public class PlayerApplet extends javax.swing.JApplet
{
  /** What the panel reads from the applet */
  public interface PlayerContext
  {
    URL getBaseUrl();
    URL getLogo();
    String getInfoText();
  }

  /** What the panel's controls tell the applet */
  public interface PlayerEventListener
  {
    void volumeChanged(float volume);
    void play();
    void pause();
    void stop();
  }

  private ClassLogger log = null;
  private TaskExecutor manager = null;
  private Pipeline pipeline = null;
  /**
   * Comma-separated list of every stream URL, built in init.
   */
  private String streamUrls = "";
  /**
   * -1 stands for an absent or non-integer parameter and is passed on unchanged to setBufferSizes.
   */
  private int bufferMin = -1;
  private int bufferMax = -1;
  private ResourceBundle messages = null;
  private PlayerPanel panel = null;
  private Timer timer = null;
  private String infoText = "";
  /**
   * Starts 30 s in the past so the 5 s hold that decodeError sets has already run out, and the
   * first status ticks may set text at once.
   */
  private long statusTime = System.currentTimeMillis() - 30000;
  private boolean playing = false;
  private boolean paused = false;
  /**
   * Set by onClose while paused and cleared by onOpen; together with paused it makes the timer
   * show "paused".
   */
  private boolean stalled = false;
  private MetadataListener metadataListener = new MetadataListener(this);
  private ProducerListener producerListener = new ProducerListener(this);

  private PlayerEventListener controls = new PlayerEventListener()
  {
    public final void volumeChanged(float volume)
    {
      // The pipeline may not have a player yet, so the volume is dropped in that case.
      if (pipeline.getPlayer() != null) { pipeline.getPlayer().setVolume(volume); }
    }

    public final void play()
    {
      log.log("Pressed play.");
      // Pressing play while already playing does nothing; from stopped or paused it calls begin on
      // the current pipeline.
      if (!playing)
      {
        pipeline.begin();
        playing = true;
        paused = false;
      }
    }

    public final void pause()
    {
      log.log("Pressed pause.");
      if (playing)
      {
        pipeline.suspend();
        playing = false;
        paused = true;
      }
      else if (paused)
      {
        play();
      }
    }

    public final void stop()
    {
      log.log("Pressed stop.");
      if (playing || paused)
      {
        // The listeners leave the old pipeline before it is terminated and are added to the new
        // one in createPipeline, so each is attached to one pipeline at a time.
        pipeline.removeListener(metadataListener);
        pipeline.removeListener(producerListener);
        pipeline.terminate();
        // Pressing stop while neither playing nor paused does nothing; otherwise a fresh pipeline
        // waits for the next play.
        createPipeline();
        playing = false;
        paused = false;
        panel.setInfoText("stopped");
        panel.setTime(0);
        // the new pipeline's player starts at full volume
        panel.setVolume(1.0f);
      }
    }
  };

  private PlayerContext context = new PlayerContext()
  {
    public final URL getBaseUrl() { return getCodeBase(); }

    public final URL getLogo()
    {
      String logo = getParameter("logo");
      // The logo path is resolved against the code base; a malformed one gives null, the same as
      // an absent one.
      try { return logo == null ? null : new URL(getCodeBase(), logo); }
      catch (MalformedURLException e) { return null; }
    }

    public final String getInfoText() { return infoText; }
  };

  public void init()
  {
    super.init();
    ServiceLocator.preload(this.getCodeBase());
    log = ServiceLocator.forClass(PlayerApplet.class);
    try
    {
      // messages.properties is looked up next to this class; on IOException, messages stays null
      // and the panel is built with null.
      InputStream in = this.getClass().getResource("messages.properties").openStream();
      this.messages = new java.util.PropertyResourceBundle(in);
      in.close();
    }
    catch (java.io.IOException e)
    {
      e.printStackTrace();
    }

    // streamurl, then streamurl_1, streamurl_2, ... up to the first missing one
    String url = this.getParameter("streamurl");
    this.streamUrls = url == null ? "" : url;
    // For streamurl=a, streamurl_1=b and streamurl_2=c, the list is "a,b,c". Without streamurl it
    // starts at streamurl_1 with no leading comma, and a gap ends the loop, so streamurl_3 is
    // ignored when streamurl_2 is absent.
    for (int i = 1; (url = this.getParameter("streamurl_" + i)) != null; i++)
    {
      this.streamUrls += (this.streamUrls.equals("") ? "" : ",") + url;
    }
    this.bufferMax = intParameter("streambuffer");
    this.bufferMin = intParameter("streambufmin");
    String label = this.getParameter("streamlbl");
    this.infoText = label == null ? "" : label;

    // The executor must exist before createPipeline, which hands it to ResourceFactory.
    this.manager = DecoderStateFactory.create();
    createPipeline();

    JPanel content = new JPanel();
    this.panel = BufferPoolFactory.create();
    this.panel.build(content, this.context, this.messages);
    this.panel.addListener(this.controls);
    this.setContentPane(content);
    // The timer is only created here; start starts it and stop stops it.
    this.timer = new Timer(250, new StatusUpdater(this));
  }

  public void start()
  {
    super.start();
    this.controls.play();
    this.timer.start();
  }

  public void stop()
  {
    super.stop();
    this.timer.stop();
    // The timer stops first so no further tick runs while controls.stop replaces the pipeline. The
    // chunk pool is cleared only after that.
    this.controls.stop();
    StreamPool.clearPool();
  }

  public void destroy()
  {
    super.destroy();
    // Terminates the pipeline that stop left in place, then shuts down the executor it was built
    // on.
    this.pipeline.terminate();
    this.manager.shutdown();
  }

  private void createPipeline()
  {
    this.pipeline = ResourceFactory.create("player", this.streamUrls, this.manager);
    this.pipeline.addListener(this.metadataListener);
    this.pipeline.addListener(this.producerListener);
    this.pipeline.setBufferSizes(this.bufferMin, this.bufferMax);
  }

  /** -1 when the parameter is absent or not an integer */
  private int intParameter(String name)
  {
    // Integer.parseInt(null) also throws NumberFormatException, so an absent parameter gives -1 as
    // well.
    try { return Integer.parseInt(this.getParameter(name)); }
    catch (NumberFormatException e) { return -1; }
  }

  public void reportError(Throwable error)
  {
    log.log("Exception class: " + error.getClass().getName());
    log.log("Exception message: " + error.getMessage());
    StringWriter sw = new StringWriter();
    error.printStackTrace(new PrintWriter(sw));
    String[] lines = sw.getBuffer().toString().split("\n");
    // Starts at 1 because the first printed line is the error's own description, already covered
    // by the two log lines above. The rest are trimmed stack and cause lines.
    for (int i = 1; i < lines.length; i++)
    {
      log.log("  " + lines[i].trim());
    }
  }

  /** Shows an I/O error for 5 s, as HeadlessApplet does */
  public void decodeError(Throwable error)
  {
    String type = error.getClass().getName();
    String key = null;
    // Only the class name's ending is tested. java.net.SocketException gives error_downloading and
    // java.io.FileNotFoundException gives error_stream_down, while a subclass whose name ends
    // otherwise, such as java.net.UnknownHostException, leaves the text as it is.
    if (type.endsWith("IOException") || type.endsWith("SocketException")) { key = "error_downloading"; }
    else if (type.endsWith("FileNotFoundException")) { key = "error_stream_down"; }
    if (key != null)
    {
      // Restarting statusTime keeps StatusUpdater from replacing this text for 5000 ms, unless it
      // shows "paused".
      statusTime = System.currentTimeMillis();
      panel.setInfoText(key);
    }
  }

  /**
   * The nested classes are static and reach the applet's private state only through these
   * accessors.
   */
  static ClassLogger getLog(PlayerApplet applet) { return applet.log; }

  static PlayerPanel getStatusView(PlayerApplet applet) { return applet.panel; }

  static Pipeline getPipeline(PlayerApplet applet) { return applet.pipeline; }

  static boolean isPausedFlag(PlayerApplet applet) { return applet.paused; }

  static boolean isStalled(PlayerApplet applet) { return applet.stalled; }

  static void setStalled(PlayerApplet applet, boolean stalled) { applet.stalled = stalled; }

  static long getStatusTime(PlayerApplet applet) { return applet.statusTime; }

  static void setInfoText(PlayerApplet applet, String text) { applet.infoText = text; }

  /**
   * Receives song metadata updates
   */
  static final class MetadataListener
  implements PlaylistListener
  {
    private final PlayerApplet applet;

    public MetadataListener(PlayerApplet applet)
    {
      this.applet = applet;
    }

    @Override
    public final void onPlaylistEvent(Map comments)
    {
      String title = (String)comments.get( "title" );
      String artist = (String)comments.get( "artist" );
      StringBuilder buf = new StringBuilder();
      // A missing title or artist is appended as the text "null".
      buf.append(title).append(" by ").append(artist);
      // Only the field changes; the panel reads it back through context.getInfoText.
      PlayerApplet.setInfoText(applet, buf.toString());
    }
  }

  /**
   * Makes sure errors get reported
   */
  static final class ProducerListener
  implements StreamListener
  {
    private final PlayerApplet applet;

    ProducerListener(PlayerApplet applet)
    {
      this.applet = applet;
    }

    @Override
    public final void onError(Stream producer, Throwable error)
    {
      System.err.println( "Producer " + producer.toString() + " had error: " );

      applet.reportError(error);
      // Every error is logged with its stack, but only I/O-type errors change the panel's text.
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
        // While a Session producer is open, its session id takes the place of the info text.
        PlayerApplet.getStatusView(applet).setInfoText(((Session)producer).getSessionId());
      }
      PlayerApplet.setStalled(applet,false);
    }

    @Override
    public final void onClose(Stream producer)
    {
      PlayerApplet.getLog(applet).log("Producer "+producer.toString()+" stopped.");
      // stalled is set only when the producer closes while the applet is paused, so "paused" shows
      // only once the stream has actually stopped.
      if (PlayerApplet.isPausedFlag(applet)) { PlayerApplet.setStalled(applet,true); }
    }
  }

  /**
   * <p>Synchronize prepared frame data with scheduled repaints.</p>
   */
  static final class StatusUpdater
  implements ActionListener
  {
    private final PlayerApplet applet;

    StatusUpdater(PlayerApplet applet)
    {
      this.applet = applet;
    }

    @Override
    public final void actionPerformed(ActionEvent event)
    {
      int fill = 0;
      if (PlayerApplet.getPipeline(applet) == null ||
          PlayerApplet.getPipeline(applet).getCurrentBuffer() == null ||
          PlayerApplet.getPipeline(applet).getPlayer() == null) {
        // Without a pipeline, buffer or player, the tick changes nothing, not even the browser
        // status.
        return;
      }

      try {
        // Fill ratio as a whole percent, truncated; for example 0.37 gives 37. It may exceed 100
        // here, and the please_wait test uses this unclamped value.
        fill =
          (int) ((PlayerApplet.getPipeline(applet).getCurrentBuffer().getFillRatio() * 100.0f));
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

        // Clamped only for the browser status line, after the info text has been chosen.
        if (fill > 100) { fill = 100; }

        applet.showStatus("Buffer Level: " + fill + "%");

        // The player's time is in nanoseconds, and the panel takes milliseconds.
        PlayerApplet.getStatusView(applet).setTime(PlayerApplet.getPipeline(applet).getPlayer().getElapsedNanos() / 1000000L);
      } catch (java.lang.NullPointerException ignored) { /* ignore */ }
    }
  }
}
