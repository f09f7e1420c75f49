/*
 * Controls playback of one playlist. It reads URLs from a comma-separated list, or from a fetched
 * document when the name ends in .m3u or .html. It then builds one StreamDownloader and one
 * StreamBuffer per URL, and a decoder and player on the current buffer. update runs again after
 * each nextDelay and moves through the stages: wait for the fetch, wait for a race among
 * odd-indexed URLs, create downloaders and buffers, then start playback, or suspend when deferred.
 * TrackListeners call playTrackOf and prefetchTrackOf to move on when a stream completes.
 */
package app.signal;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The controller for a single playlist.
 */
public class Pipeline extends NamedComponent implements Lifecycle {
	private static ClassLogger LOG = ServiceLocator.forClass(Pipeline.class);

	private URL[] urls = null;
	private StreamDownloader[] downloaders = null;
	private StreamBuffer[] buffers = null;
	
	public Decoder decoder = null;
	public Player player = null;
	
	private int currentIndex = -1;
	private PlaylistFetcher fetcher;
	private TaskExecutor executor;
	
	/**
	 * Buffer limits in bytes, passed to each StreamBuffer; that class raises values of 8192 or
	 * less to 8192.
	 */
	private int bufferMax = 51200;
	private int bufferMin = 4096;
	
	private String urlList;
	private String name;
	
	private ProbeSelector race = null;
	private boolean deferred = false;
	private boolean playlistLoaded = false;
	private boolean needsStart = false;
	private PlaylistListener listener;
	private List listeners;
	/**
	 * Set by loadPlaylist and cleared once update has chosen downloaders, or by detectRacing for
	 * short lists; isReady returns false while it is set.
	 */
	public boolean racing = false;
	
	
	public Pipeline(String name, String urls, TaskExecutor executor) {
		super(executor.createHandle("pipeline"));
		
		this.name = name;
		this.urlList = urls;
		this.executor = executor;
		this.listeners = Collections.synchronizedList(new ArrayList());
		
		this.listener = new PlaylistListener() {
			@Override
			public final void onPlaylistEvent(Map attributes) {
				Pipeline.dispatchTo(Pipeline.this, attributes);
			}
		};
	}
	
	/**
	 * Adds stream time held in the current buffer, derived from the decoder's bit rate, to the
	 * player's buffered time; an EventDispatcher or NullPointerException gives 0.
	 */
	public final synchronized int getBufferedMillis() {
		
		if (this.getCurrentBuffer() != null && 
			this.decoder != null && 
			this.player != null) {
			
			try {
				return this.getCurrentBuffer().getBufferedMillis(
					decoder.getBitRate()
				) + this.player.getBufferedTime();
			} catch (EventDispatcher ex) {
				return 0;
			} catch (NullPointerException e) {
				return 0;
			}
		}
		
		return 0;
	}
	
	public final synchronized void setBufferSizes(int bufferMin, int bufferMax) {
		this.bufferMax = bufferMax;
		this.bufferMin = bufferMin;
		
		if (buffers != null) {
			for (int i = 0; i < buffers.length; i++) {
				if (buffers[i] != null) {
					buffers[i].setBufferSizes(this.bufferMin, this.bufferMax);
				}
			}
		}
	}
	
	public final synchronized boolean isRacing() {
		return this.racing;
	}
	
	public final synchronized StreamBuffer getCurrentBuffer() {
		// Only the upper bound is checked; buffers stays null until createBuffers sets
		// currentIndex to 0.
		if (this.buffers == null ||
			this.buffers.length <= this.currentIndex) {
			
			return null;
		}
		
		return this.buffers[this.currentIndex];
	}
	
	public final Player getPlayer() {
		return this.player;
	}
	
	
	@Override
	public final synchronized void close() throws Exception {
		
		// A race still running ends with the pipeline.
		if (this.race != null) {
			this.race.cancel();
		}
		
		/* Release the player and internal buffer pool */
		if (this.player != null) {
			this.player.terminate();
		}
		
		if (this.buffers != null) {
			for (int i = 0; i < this.buffers.length; i++) {
				if (this.buffers[i] != null) {
					this.buffers[i].terminate();
				}
			}
		}
		
		this.player = null;
		
		if (decoder != null) {
			decoder.removePlaylistListener(this.listener);
		}
		
		this.decoder = null;
		
		this.downloaders = null;
		this.buffers = null;
		this.urls = null;
		
	}
	
	public final synchronized void loadPlaylist() throws MalformedURLException {
		this.racing = true;
		
		// The suffix test ignores case, and any other value is split on commas; e.g. "u1,,u2"
		// gives three slots with a null in the middle.
		if (!this.urlList.toLowerCase().endsWith(".m3u") && 
			!this.urlList.toLowerCase().endsWith(".html")) {
			
			String[] s = this.urlList.split(",");
			this.urls = new URL[s.length];
			
			for (int i = 0; i < s.length; i++) {
				if (s[i].equals("")) {
					this.urls[i] = null;
				} else {
					this.urls[i] = new URL(s[i]);
				}
			}
			
			this.detectRacing();
			
		} else {
			new StringBuilder()
				.append("Starting download of m3u playlist: ")
				.append(this.urlList)
				.toString();
			
			this.fetcher = FetcherFactory.create(
				this.name, this.executor.createHandle("fetcher")
			);
			this.fetcher.fetch(new URL(this.urlList));
		}
		
		// playlistLoaded turns true even while an m3u fetch is still running; update waits for the
		// fetch to finish.
		this.currentIndex = -1;
		this.playlistLoaded = true;
	}
	
	@Override
	public final synchronized void start() throws Exception {
		
		// needsStart is set when update finished setup under deferral, so the first start after
		// that launches the player.
		if (this.needsStart) {
			this.needsStart = false;
			this.startPlayback();
		}
		
		if (this.urls == null) {
			
			// A playlist already loading, through isReady or an earlier start, is not fetched again.
			if (!this.deferred && !this.playlistLoaded) {
				this.loadPlaylist();
			}

		} else if (this.player != null) {
			this.player.begin();
		}
	}
	
	/* Pause */
	@Override
	public final synchronized void pause() throws Exception {
		if (this.player != null) {
			this.player.suspend();
		}
	}
	
	@Override
	public final synchronized void update() throws Exception {
		
		// While deferred and not yet loaded, update checks again every 50 ms.
		if (this.deferred && !this.playlistLoaded) {
			this.nextDelay = 50; return;
		}

		// urls is still null here only while an m3u fetch is pending; after parsing, update
		// returns and the next call continues the setup.
		if (this.urls == null) {
			if (!this.fetcher.isComplete()) {
				this.nextDelay = 50; return;
			}
			
			this.loadM3uPlaylist();
	
			return;
		}
		
		if (this.race != null) {
			// advance returning false means the race is not decided yet, so update checks again in
			// 50 ms.
			if (!this.race.advance()) {
				this.nextDelay = 50; return;
			}
		}
		
		// downloaders stays set after the first pass, so this setup runs once per playlist.
		if (this.downloaders == null) {
			
			if (this.race != null) {
				this.selectRaceWinner();
			} else {
				this.createDownloaders();
			}
			
			this.createBuffers();
			this.racing = false;
			if (!this.deferred) {
				this.startPlayback();
				return;
			} else {
				this.needsStart = true;
				this.suspend();
				return;
			}
		}
		
		
		this.nextDelay = 500;
	}

	private void startPlayback() {
		this.startPlayer();
	}

	private void createBuffers() {
		// Makes one buffer per downloader with the current sizes; track 0's downloader gets a
		// non-playing listener, so when it completes, track 1 is prefetched.
		this.buffers = new StreamBuffer[this.downloaders.length];
		
		for (int i = 0; i < this.downloaders.length; i++) {
			this.buffers[i] = SourceFactory.createSource(
				this.executor.createHandle("buffer[" + i + "]"),
				this.downloaders[i]
			);
			
			this.buffers[i].setBufferSizes(bufferMin, bufferMax);
		}
		
		this.currentIndex = 0;
		this.downloaders[0].addListener(
			new TrackListener(
				this, this.currentIndex, false
			)
		);
	}

	private void createDownloaders() throws IOException {
		this.downloaders = new StreamDownloader[this.urls.length];
		
		for (int i = 0; i < this.urls.length; i++) {
			this.downloaders[i] = UrlStreamFactory.open(
				this.name,
				this.executor.createHandle("downloader[" + i + "]"),
				this.urls[i]
			);
			
			// Odd indices are live and even indices are not; e.g. 4 URLs give false, true, false,
			// true, and a single URL is forced live.
			this.downloaders[i].setLive(i % 2 == 1);
		}

		if (this.urls.length == 1) {
			this.downloaders[0].setLive(true);
		}
	}

	private void selectRaceWinner()
			throws IOException {
		
		// The winner's URL is matched to the list by identity below, which works because
		// detectRacing passed the same URL objects to the race.
		URL selected = race.getSelectedUrl();
		StreamDownloader download = race.getSelected();
		
		new StringBuilder()
			.append("Race Winner: ")
			.append(selected.toExternalForm())
			.toString();
		
		this.race = null;
		
		download.setLive(true);
		
		for(int i = 0; i < this.urls.length; i++) {
			if(this.urls[i] == selected) {
				new StringBuilder()
					.append("Winner index is ")
					.append(i)
					.toString();
				
				// Race URLs come from odd indices, so i is at least 1; the entry before the winner
				// is opened as a non-live downloader 0, with the winner as downloader 1.
				if(this.urls[i - 1] != null) {
					this.downloaders = new StreamDownloader[2];
					this.downloaders[0] = UrlStreamFactory.open(
						this.name, this.executor.createHandle("downloader[" + i + "]"),
						this.urls[i - 1]
					);
					
					this.downloaders[0].setLive(false);
					
					downloaders[1] = download;
					return;
				} else {
					this.downloaders = new StreamDownloader[1];
					this.downloaders[0] = download;
					return;
				}
			}
		}
	}
	
	private void loadM3uPlaylist() {
		
		String playlist;
		
		try {
			
			playlist = this.fetcher.getContent();
			
			// Splits on newline only, and empty lines become null slots, as in the comma list.
			String[] lines = playlist.split("\n");
			this.urls = new URL[lines.length];
			
			for (int j = 0; j < lines.length; j++) {
				new StringBuilder()
					.append("M3U line[")
					.append(j)
					.append("] = '")
					.append(lines[j])
					.append("'")
					.toString();
				
				if (lines[j].equals("")) {
					this.urls[j] = null;
				} else {
					this.urls[j] = new URL(lines[j]);
				}
			}

			this.detectRacing();
			
		} catch (Throwable t) {
			this.fetcher = null;
			this.racing = false;
			this.dispatcher.onError(this, t);
			this.terminate(); return;
		}
		
		this.fetcher = null;
	}
	
	private void detectRacing() {
		
		// Lists of 3 or more entries race their odd-indexed URLs; e.g. 5 URLs give a race over
		// urls[1] and urls[3].
		if (this.urls.length > 2) {
			new StringBuilder()
				.append("Detected a racing playlist: ")
				.append(this.urls.length)
				.toString();
			
			this.racing = true;
			
			URL[] s = new URL[this.urls.length / 2];
			for (int i = 0; i < s.length; i++) {
				s[i] = this.urls[(i * 2) + 1];
			}
			
			this.race = UrlSourceFactory.create(
				this.name, this.executor.createHandle("downloader[1]"), s
			);
			
			this.race.restart();
		} else {
			this.racing = false;
		}
	}
	
	private synchronized void startPlayer() {
		
		// The listener moves to the new decoder, so only the current decoder's playlist events are
		// forwarded.
		if (this.decoder != null) {
			this.decoder.removePlaylistListener(this.listener);
		}
		
		this.decoder = StreamFactory.create(
			this.executor.createHandle("decoder"),
			buffers[this.currentIndex]);
		
		this.decoder.addPlaylistListener(this.listener);
		
		Player prev = this.player;
		
		this.player = StreamFactory.create(
			this.executor.createHandle("player"),
			this.decoder
		);
		
		// The new player takes over the previous player's state, and its playing TrackListener
		// advances to the next track when this one completes.
		if (prev != null) {
			this.player.restoreState(prev.getState());
		}
		
		this.player.addListener(
			new TrackListener(
				this, this.currentIndex, true
			)
		);
		
		this.player.setDispatcher(this.dispatcher);
		this.player.begin();
	}
	
	private synchronized void prefetchTrack(int i) {
		// A race keeps fewer downloaders than URLs.
		if (i + 1 < this.downloaders.length) {
			new StringBuilder()
				.append("Downloading track: ")
				.append(i + 1)
				.toString();
			
			this.downloaders[i + 1].addListener(
				new TrackListener(
					this, i + 1, false)
			);
			
			this.buffers[i + 1].begin();
			this.buffers[i + 1].suspend();
		}
	}
	
	private synchronized void playTrack(int i) {
		// Past the last buffer nothing happens, so playback stops after the final track.
		if (i + 1 < this.buffers.length) {
			new StringBuilder()
				.append("Playing track: ")
				.append(i + 1)
				.toString();
			
			this.currentIndex = i + 1;
			this.startPlayer();
		}
	}
	
	@Override
	public String toString() {
		return "pipeline";
	}
	
	private void notifyListeners(Map attributes) {
		synchronized (this.listeners) {
			for (Iterator itrt = this.listeners.iterator(); itrt.hasNext();) {
				PlaylistListener p = (PlaylistListener) itrt.next();
				p.onPlaylistEvent(attributes);
			}
		}
	}
	
	public final void addListener(PlaylistListener listener) {
		this.listeners.add(listener);
	}
	
	public final void removeListener(PlaylistListener listener) {
		this.listeners.remove(listener);
	}
	
	public final void setDeferred(boolean deferred) {
		this.deferred = deferred;
	}
	
	/**
	 * The first call only starts loading and returns false; it turns true once loading is done,
	 * racing has ended and the pipeline is set up.
	 */
	public final synchronized boolean isReady() {
		if (!this.playlistLoaded) {
			try {
				this.loadPlaylist();
			} catch (MalformedURLException e) {
				// Reported as a failed start is.
				this.dispatcher.onError(this, e);
			}
			
			return false;
		} else {
			// Ready once set up: suspended for startPlaying, or playing.
			if (this.racing || (!this.needsStart && this.player == null)) {
				return false;
			}
			
			return true;
		}
	}
	
	/**
	 * These static entry points let the anonymous listener and TrackListener reach the private
	 * methods.
	 */
	public static void dispatchTo(Pipeline p, Map attributes) {
		p.notifyListeners(attributes);
	}
	
	public static boolean isFinished(Pipeline p) {
		return p.isTerminated();
	}
	
	public static void playTrackOf(Pipeline p, int i) {
		p.playTrack(i);
	}
	
	public static void prefetchTrackOf(Pipeline p, int i) {
		p.prefetchTrack(i);
	}
}
