/*
 * An invisible applet that plays one or more audio streams through a Pipeline and gives external
 * controllers a string-based API to drive and query it. The constructor makes a random instance id
 * and loads the localized messages; init must run next, because it sets log, manager and pipeline,
 * which almost every other method uses without a null check. Playback state lives in the playing,
 * paused and stalled flags. The listeners feed it stream events and metadata, and getPlayerStatus
 * reads those flags together with statusKey and statusTime. stop and stopPlaying throw the current
 * pipeline away and build a fresh one, while destroy releases everything through shutdownNow.
 */
package com.dalmelin;

import java.awt.HeadlessException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;
import java.util.ResourceBundle;

import app.signal.Chunk;
import app.signal.ClassLogger;
import app.signal.DecoderStateFactory;
import app.signal.Pipeline;
import app.signal.PlaylistListener;
import app.signal.ResourceFactory;
import app.signal.ServiceLocator;
import app.signal.Stream;
import app.signal.StreamListener;
import app.signal.StreamPool;
import app.signal.TaskExecutor;

/**
 * <p>An invisible applet intended for use by other plugins and controller scripts.</p>
 */

public class HeadlessApplet extends javax.swing.JApplet
{

  /** Convenience for debugging */
  private ClassLogger log = null;

  /** The task manager */
  private TaskExecutor manager = null;

  /** The audio pipeline */
  private Pipeline pipeline = null;

  /* Stream URLs */
  private String streamUrls = null;

  /** Makes sure errors get reported */
  private StreamListener producerListener = new StreamListener()
  {
    // A producer error is logged with its full stack trace. decodeError may then set statusKey, so
    // getPlayerStatus shows an error message for a few seconds.
    @Override
    public final void onError(Stream producer, Throwable error)
    {
      log.log("Producer " + producer.toString() + " had error: ");
      reportError(error);
      decodeError(error);
    }

    @Override
    public final void onComplete(Stream producer)
    {
    }

    @Override
    public final void onFrame(Stream producer, Chunk frame)
    {
    }

    // A newly opened stream clears the stalled flag, so a later pause is reported as "pausing"
    // again until the stream closes.
    @Override
    public final void onOpen(Stream producer)
    {
      stalled = false;
    }

    // A stream that closes while paused marks the pause as complete, so getPlayerStatus switches
    // from "pausing" to "paused".
    @Override
    public final void onClose(Stream producer)
    {
      if (paused) { stalled=true; }
    }
  };

  /** Convenience for string localization */
  private ResourceBundle messages = null;
  private String statusKey = null;
  /**
   * Starts 30 seconds in the past, well outside the 5000 ms window getPlayerStatus allows for a
   * status message.
   */
  private long statusTime = (System.currentTimeMillis())-30000;
  /**
   * True by default, but init clears it when externalrace is set, so startPlaying has to begin the
   * pipeline.
   */
  private boolean playing = true;
  private boolean paused = false;
  private boolean stalled = false;

  /** A unique identifier for this applet */
  private String instanceId = "";

  /** Forwarding transformer to get frame updates */
  private PlaylistListener metadataListener = new PlaylistListener()
    { @Override
      public final void onPlaylistEvent(Map comments)
      {
        handleMetadata( comments );
      }
    };

  /**
   * The most recent metadata map from the pipeline; it stays null until the first playlist event
   * arrives.
   */
  private Map comments = null;
  /**
   * The wall-clock time plus player latency, which estimates when the new song actually becomes
   * audible.
   */
  private long lastSongChange = 0;
  private boolean externalRace = false;

  /** The buffer sizes read in init, for every pipeline built after it */
  private int bufferMin = -1;
  /**
   * Both sizes stay -1 when their parameter is missing or not an integer, and that -1 is passed to
   * setBufferSizes unchanged.
   */
  private int bufferMax = -1;

  public HeadlessApplet() throws HeadlessException {
    java.util.Random rand = new java.util.Random();
    long ident = rand.nextLong();
    // Rejects every value below 10000, which includes all negative longs, so the id is positive
    // with at least three base-36 digits; for example 10000 becomes "7ps".
    while (ident < 10000) { ident = rand.nextLong(); }

    this.instanceId = Long.toString(ident, 36);
    try
    {
      // The resource is looked up relative to this class's package. On an IOException, messages
      // stays null.
      InputStream in = this.getClass().getResource( "messages.properties" ).openStream();
      this.messages = new java.util.PropertyResourceBundle( in );
      in.close();
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
  }

  public void destroy()
  {
    // Relies on init having set log. shutdownNow runs after the superclass teardown.
    log.log("Destroy called for "+this.instanceId+".");
    super.destroy();
    shutdownNow();
    System.runFinalization();
  }

  /**
   * Reads the applet parameters and builds the pipeline. Every later call that uses log, manager
   * or pipeline assumes this has run.
   */
  public void init()
  {
    super.init();

    // discover the URL of this applet as soon as we can
    ServiceLocator.preload( this.getCodeBase() );

    log = ServiceLocator.forClass(HeadlessApplet.class);
    log.log("Version = 3.21 Instance UID = "+instanceId);

    String externalRaceStr = this.getParameter( "externalrace" );

    // The comparison ignores case, so "TRUE" and "True" both turn on external racing.
    if (externalRaceStr != null && externalRaceStr.toLowerCase().equals("true") )
    {
      this.externalRace = true;
      this.playing = false;
    }

    String streamUrl = this.getParameter( "streamurl" );

    // A missing or empty streamurl becomes "", never null, so the pipeline below is always created.
    if (streamUrl == null || streamUrl.equals(""))
    {
      this.streamUrls = "";
    }
    else
    {
      this.streamUrls = streamUrl;
    }

    String addedUrl = null;
    int counter = 1;

    // The scan reads streamurl_1, streamurl_2 and so on, stopping at the first missing index. For
    // example, streamurl "a" with streamurl_1 "b" and streamurl_2 "c" gives "a,b,c". An empty
    // streamurl with streamurl_1 "b" gives "b", with no leading comma.
    while ((addedUrl=this.getParameter("streamurl_"+counter)) != null)
    {
      if( !this.streamUrls.equals("") ) { this.streamUrls += ","; }
      this.streamUrls += addedUrl;
      counter++;
    }

    // discover the task manager to execute our pipeline tasks
    this.manager = DecoderStateFactory.create();

    if (this.streamUrls != null)
    {
      this.pipeline = ResourceFactory.create(this.instanceId, this.streamUrls, this.manager);
      // When deferred, the pipeline does not play on its own; startPlaying has to begin it, which
      // matches playing being false.
      this.pipeline.setDeferred(this.externalRace);
      this.pipeline.addListener( this.metadataListener );
      this.pipeline.addListener( this.producerListener );

      // streambuffer sets the maximum buffer size and streambufmin sets the minimum.
      String bufferMaxStr = this.getParameter( "streambuffer" );

      if (bufferMaxStr != null && !bufferMaxStr.equals("") ){
        try {
          bufferMax = Integer.parseInt( bufferMaxStr );
        }
        catch( NumberFormatException nfme ) {
          bufferMax = -1;
        }
      }

      String bufferMinStr = this.getParameter( "streambufmin" );

      if (bufferMinStr != null && !bufferMinStr.equals("") ){
        try {
          bufferMin = Integer.parseInt( bufferMinStr );
        }
        catch( NumberFormatException nfme ) {
          bufferMin = -1;
        }
      }

      this.pipeline.setBufferSizes(bufferMin, bufferMax);
    }
  }

  /**
   * On a restart after stop, this begins the fresh pipeline that stop left.
   */
  public void start()
  {
    // begin is called whenever a pipeline exists, even when externalrace left playing false.
    super.start();

    /* Resume the pipeline if there is one */
    if( this.pipeline != null )
    {
      this.pipeline.begin();
    }
  }

  public void stop()
  {
    super.stop();

    // A fresh pipeline from the same URLs, settings and listeners takes the stopped one's place,
    // as init left it, so start plays again and the control calls keep a player.
    if( this.pipeline != null )
    {
      this.pipeline.terminate();
      this.pipeline = ResourceFactory.create(this.instanceId, this.streamUrls, this.manager);
      this.pipeline.setDeferred(this.externalRace);
      this.pipeline.addListener( this.metadataListener );
      this.pipeline.addListener( this.producerListener );
      this.pipeline.setBufferSizes(this.bufferMin, this.bufferMax);
      // Puts playing back to the value init chose, so it is false under externalrace.
      this.playing = !this.externalRace;
      this.paused = false;
    }

    // Runs even when there is no pipeline.
    StreamPool.clearPool();
  }


  private void handleMetadata(Map comments)
  {
    this.comments=comments;

    long latency = 0;
    // Latency is 0 when no player exists yet, so lastSongChange is then just the current time.
    if (pipeline != null && pipeline.getPlayer() != null) {
      latency = pipeline.getPlayer().getLatency();
    }

    lastSongChange = System.currentTimeMillis() + latency;
  }

  /**
    * Immediately finalize everything this applet is holding on to.
    */

  public void shutdownNow()
  {
    // The metadata listener is removed before terminate and the producer listener after it, so
    // stream events fired during shutdown still reach producerListener.
    if( this.pipeline != null )
    {
      this.pipeline.removeListener( this.metadataListener );
      this.pipeline.terminate();
      this.pipeline.removeListener( this.producerListener );
    }

    // manager comes from init, so this fails if init never ran.
    this.manager.shutdown();
    StreamPool.clearPool();
  }


  // API for external controllers

  public String getLogLine()
  {
    // Each call removes and returns one line from the shared log queue.
    return ServiceLocator.getShared().poll();
  }

  public String getRaceStatus()
  {
    String result;

    // Returns the literal strings "true" or "false", and needs a pipeline.
    if (pipeline.isReady())
    {
      result="true";
    } else
      result="false";

    return result;
  }

  public String getLastSongChange()
  {
    return Long.toString(this.lastSongChange);
  }

  /**
   * Returns "" when no metadata has arrived or the key is absent; otherwise the stored value is
   * cast to String.
   */
  public String getCommentValue(String name)
  {
    String result = "";

    if( this.comments == null )
      result = "";
    else if( this.comments.containsKey(name) )
        result = (String)this.comments.get( name );

    return result;
  }

  public String getSongTitle()
  {
    return this.getCommentValue("title");
  }

  public String getSongArtist()
  {
    return this.getCommentValue("artist");
  }

  public String getInstanceId()
  {
    return this.instanceId;
  }

  public String getVersion()
  {
    return "3.21";
  }

  /**
   * Acts only when not playing, which covers both the stopped and the paused state. From a pause,
   * it begins the suspended pipeline.
   */
  public void startPlaying()
  {
    log.log("Pressed play.");

    if (!this.playing)
    {
      this.pipeline.begin();
      log.log("Got here");
      this.playing = true;
      this.paused = false;
    }
  }

  /**
   * Like isStopped and isPaused, this returns "true" or an empty string, never "false".
   */
  public String isPlaying()
  {
    String result = "";

    if( this.playing )
    {
      result="true";
    }

    return result;
  }

  public void stopPlaying()
  {
    log.log("Pressed stop.");
    if( this.playing )
    {
      // The stopped pipeline is not reused. A fresh one is built from the same URLs, listeners
      // and buffer sizes, so startPlaying can resume it. It is not deferred: nothing begins it
      // before startPlaying, which plays it at once.
      this.pipeline.terminate();

      this.pipeline.removeListener( this.metadataListener );
      this.pipeline.removeListener( this.producerListener );
      this.pipeline = ResourceFactory.create(this.instanceId, this.streamUrls, this.manager);
      this.pipeline.addListener( this.metadataListener );
      this.pipeline.addListener( this.producerListener );
      this.pipeline.setBufferSizes(this.bufferMin, this.bufferMax);

      this.playing = false;
      this.paused = false;
      // Restarts the 5000 ms window of any pending statusKey.
      this.statusTime = System.currentTimeMillis();
    }
  }

  public String isStopped()
  {
    String result = "";

    // Stopped means neither playing nor paused.
    if (!this.playing && !this.paused)
    {
      result="true";
    }

    return result;
  }

  public void nextTrack()
  {
  }

  public void prevTrack()
  {
  }

  public String getTrack()
  {
    return "Not Implemented";
  }

  public void skipIntroClip()
  {
  }

  /**
   * Toggles between playing and paused. When stopped, neither flag is set, so the call does
   * nothing.
   */
  public void pauseUnpause()
  {
    log.log("Pressed pause.");
    if( this.playing )
    {
      this.statusTime = System.currentTimeMillis();
      this.pipeline.suspend();
      this.playing = false;
      this.paused = true;
    }
    else if( this.paused )
    {
      this.pipeline.begin();
      this.playing = true;
      this.paused = false;
    }
  }

  public String isPaused()
  {
    String result = "";

    if( this.paused )
    {
      result="true";
    }

    return result;
  }

  public void setVolume(String volString)
  {
    // A non-numeric string throws NumberFormatException to the caller.
    int volume = Integer.parseInt(volString);

    // Values out of range become 100 rather than the nearest bound. For example "150" and "-5"
    // both give 1.0, while "40" gives 0.4.
    if( volume < 0 || volume > 100 ) { volume = 100; }

    float relVolume = (float)volume / 100.0f;

    log.log("Volume changed to "+relVolume+".");
    this.pipeline.getPlayer().setVolume( relVolume );
  }

  public String getVolume()
  {
    // Converts the 0 to 1 volume back to a percentage, truncating toward zero.
    return Integer.toString((int)(pipeline.getPlayer().getVolume() * 100.0f));
  }

  public String getBufferLevel()
  {
    String result = "0";

    if (pipeline != null && pipeline.getCurrentBuffer() != null)
    {
      // The fill ratio is scaled to a percentage and capped at 100. The result is "0" when there
      // is no pipeline or buffer.
      int bufferLevel =  (int)( pipeline.getCurrentBuffer().getFillRatio() * 100.0f );

      if( bufferLevel > 100 ) { bufferLevel = 100; }
      result = Integer.toString(bufferLevel);
    }

    return result;
  }

  public String getBufferSeconds()
  {
    // Converts milliseconds to seconds, for example 2500 becomes "2.5". Unlike getBufferMillis,
    // this needs a pipeline.
    return Float.toString((float)( pipeline.getBufferedMillis() ) / 1000.0f);
  }

  public int getBufferMillis()
  {
    int result = 0;

    if( pipeline != null )
    {
      try
      {
        // A NullPointerException thrown inside the pipeline is reported as 0 buffered
        // milliseconds.
        result = pipeline.getBufferedMillis();
      }
      catch( java.lang.NullPointerException ignored )
      {
        result = 0;
      }
    }

    return result;
  }

  public String getPlayerStatus()
  {
    String result = "";
    // The first match wins, in this order: paused, stopped, player playing, racing, buffering, a
    // recent error key, and finally "playing". The call also pushes the buffer percentage to the
    // status bar every time.
    showStatus("Buffer Status: "+getBufferLevel()+"%");

    if( this.paused )
    {
      if (!this.stalled) result = this.messages.getString( "pausing" );
      else               result = this.messages.getString( "paused" );
    }
    else if( !this.playing )
    {
      result = this.messages.getString( "stopped" );
    }
    else if(pipeline!=null && pipeline.getPlayer()!=null && pipeline.getPlayer().isPlaying())
    {
      result = this.messages.getString( "playing" );
    }
    else if ( pipeline!=null && pipeline.isRacing() )
    {
      result = this.messages.getString( "connection_race" );
    }
    else if (pipeline!=null && pipeline.getCurrentBuffer()!=null && this.pipeline.getCurrentBuffer().isBuffering() )
    {
      // A buffer at 0 percent reads as a reconnect; any other level shows its percentage.
      if("0".equals(getBufferLevel()))
      {
        result = this.messages.getString( "reconnecting" );
      }
      else
      {
        result = this.messages.getString( "preparing_audio" )+" "+getBufferLevel()+"%";
      }
    }
    else if( statusKey != null )
    {
      // An error key is shown for 5000 ms after statusTime. Once that passes, the key is cleared,
      // so later calls skip this branch.
      if( System.currentTimeMillis() - statusTime <= 5000 )
      {
        result = this.messages.getString(statusKey);
      }
      else
      {
        statusKey = null;
        result = this.messages.getString("playing");
      }
    }
    else
    {
      result = this.messages.getString( "playing" );
    }

    return result;
  }

  public String getPlayTime()
  {
    String result = "      00:00";

    if( this.pipeline != null && pipeline.getPlayer() != null )
    {
      // Elapsed nanoseconds are truncated to whole seconds and then split into days, hours,
      // minutes and seconds.
      int time = (int)( pipeline.getPlayer().getElapsedNanos() / 1000000000L );

      // First pull out the days
      int days = time / 86400;
      time = time - ( days * 86400 );

      // Then pull out the hours
      int hours = time / 3600;
      time = time - ( hours * 3600 );

      // Then pull out the minutes
      int min = time / 60;
      time = time - ( min * 60 );

      // And finally just get the seconds
      int sec = time;
      boolean prependZero = false;

      String daysString = Integer.toString( days );
      // Two or more day digits are printed as they are, without a leading zero. Any nonzero day
      // count also forces the hours field to appear.
      if( daysString.length() >= 2 )
      {
        daysString = daysString + ":";
        prependZero = true;
      }
      else if( days == 0 ) { daysString = "   "; }
      else
      {
        daysString = "0" + daysString + ":";
        prependZero = true;
      }

      String hoursString = Integer.toString( hours );
      if( hoursString.length() == 2 )
      {
        hoursString = hoursString + ":";
      }
      else if( hours == 0 && !prependZero )
      {
        hoursString = "   ";
      }
      else
      {
        hoursString = "0" + hoursString + ":";
      }

      String minString = Integer.toString( min );
      if( minString.length() == 2 )
      {
        minString = minString + ":";
      }
      else
      {
        minString = "0" + minString + ":";
      }

      String secString = Integer.toString( sec );
      if( secString.length() != 2 )
      {
        secString = "0" + secString;
      }

      // Blank fields keep the string at a fixed width. For example 65 s gives "      01:05", 3725
      // s gives "   01:02:05", and 90061 s gives "01:01:01:01".
      result = daysString + hoursString + minString + secString;
    }

    return result;
  }

  /**
   * <p>Used to handle generator errors that may have
   * accompanied a dropped connection or bandwidth problem
   * of some kind.</p>
   *
   * <p>Currently it just logs these problems.</p>
   */

  public void reportError(Throwable error)
  {
    log.log("Exception class: "+error.getClass().getName());
    log.log("Exception message: "+error.getMessage());

    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter( sw );

    error.printStackTrace( pw );
    pw.flush();

    String stackTrace = sw.getBuffer().toString();
    String[] lines = stackTrace.split( "\n" );

    // The loop starts at index 1 because the first stack-trace line repeats the class and message
    // logged above. trim also removes any trailing "\r" left by splitting on "\n".
    for( int i=1; i < lines.length; i++ )
    {
      log.log( "  "+lines[i].trim() );
    }
  }

  /**
   * Writes an XML crash report to stderr. Each optional field is wrapped so that a failure, for
   * example a null pipeline, leaves that element out instead of aborting the report.
   */
  public void reportXmlError(Throwable error)
  {
    // The report is built in memory and written to stderr in one call, with surrounding whitespace
    // trimmed.
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter( sw );

    pw.println( "<?xml version='1.0' encoding='ISO-8859-1' ?>" );
    pw.println( "<report>" );

    try
    {
      pw.println( "  <instance_id>" + this.instanceId + "</instance_id>" );
    }
    catch( Throwable ignored ) { /* ignore */ }

    try
    {
      pw.println( "  <listening_time>" +
                  (int)( pipeline.getPlayer().getElapsedNanos() / 1000000000L ) +
                  "</listening_time>" );
    }
    catch( Throwable ignored ) { /* ignore */ }

    pw.println( "  <stacktrace>" );
    pw.println( "    <exception_class>" + error.getClass().getName() + "</exception_class>");
    pw.println( "    <exception_message>" + error.getMessage() + "</exception_message>" );
    pw.println( "    <stacktrace>" );
    // The raw stack trace is printed between the inner stacktrace tags.
    error.printStackTrace( pw );
    pw.println( "    </stacktrace>" );
    pw.println( "  </stacktrace>" );
    pw.println( "  <environment>" );

    try
    {
      pw.println( "    <browser_vendor>" +
                  System.getProperty( "browser.vendor" ) +
                  "</browser_vendor>" );
    }
    catch( Throwable ignored ) { /* ignore */ }

    try
    {
      pw.println( "    <browser_version>" +
                  System.getProperty( "browser.version" ) +
                  "</browser_version>" );
    }
    catch( Throwable ignored ) { /* ignore */ }

    try
    {
      pw.println( "    <http_agent>" +
                  System.getProperty( "http.agent" ) +
                  "</http_agent>" );
    }
    catch( Throwable ignored ) { /* ignore */ }

    try
    {
      pw.println( "    <java_vendor>" +
                  System.getProperty( "java.vendor" ) +
                  "</java_vendor>" );
    }
    catch( Throwable ignored ) { /* ignore */ }

    try
    {
      pw.println( "    <java_version>" +
                  System.getProperty( "java.version" ) +
                  "</java_version>" );
    }
    catch( Throwable ignored ) { /* ignore */ }

    try
    {
      pw.println( "    <os_arch>" +
                  System.getProperty( "os.arch" ) +
                  "</os_arch>" );
    }
    catch( Throwable ignored ) { /* ignore */ }

    try
    {
      pw.println( "    <os_name>" +
                  System.getProperty( "os.name" ) +
                  "</os_name>" );
    }
    catch( Throwable ignored ) { /* ignore */ }

    try
    {
      pw.println( "    <os_version>" +
                  System.getProperty( "os.version" ) +
                  "</os_version>" );
    }
    catch( Throwable ignored ) { /* ignore */ }

    pw.println( "  </environment>" );
    pw.println( "  <channel>" );

    try
    {
      // The channel section uses only the base streamurl and streamlbl parameters, not any
      // numbered streamurl_N entries.
      pw.println( "    <stream_url>" + this.getParameter( "streamurl" ) + "</stream_url>");
    }
    catch( Throwable ignored ) { /* ignore */ }

    try
    {
      pw.println( "    <stream_name>" + this.getParameter( "streamlbl" ) + "</stream_name>");
    }
    catch( Throwable ignored ) { /* ignore */ }

    pw.println( "  </channel>" );

    pw.println( "</report>" );
    pw.flush();

    System.err.println( sw.getBuffer().toString().trim() );
  }

  public void decodeError(Throwable error){
    String type = error.getClass().getName();

    // The test matches the end of the class name, so java.net.SocketException gives
    // error_downloading. FileNotFoundException matches neither IOException nor SocketException, so
    // it reaches the second branch. Any other exception type leaves statusKey as it was.
    if (type.endsWith("IOException") || type.endsWith("SocketException")){
      statusKey = "error_downloading";
      statusTime = System.currentTimeMillis();
    }else if(type.endsWith("FileNotFoundException")){
      statusKey = "error_stream_down";
      statusTime = System.currentTimeMillis();
    }
  }
}
