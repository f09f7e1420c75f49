package app.signal;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

/**
 * The last stage: asks the decoder for PCM while its ring has room, and on a thread of its own
 * fills the ring and drains it into a Java Sound line.
 */
public class Player extends PipelineStage {
	private static ClassLogger log = ServiceLocator.forClass(Player.class);
	private static final int CHUNK = 4096;

	private Decoder decoder;
	private RingBuffer ring = new RingBuffer(1 << 17);
	/**
	 * Chunks taken from the queue, waiting for the player thread to fill them into the ring.
	 */
	private List incoming = Collections.synchronizedList(new LinkedList());
	private Thread thread = null;
	private volatile SourceDataLine line = null;
	private volatile float volume = 1.0f;
	private volatile boolean paused = false;
	private volatile boolean closed = false;
	/**
	 * The source has ended; ended is set once its last chunk is in the incoming list too.
	 */
	private boolean ending = false;
	private volatile boolean ended = false;
	private volatile boolean drained = false;
	private volatile Exception failure = null;
	private volatile long lastWrite = 0;
	/**
	 * Play time of lines already closed and of earlier tracks, from restoreState.
	 */
	private long elapsedBefore = 0;
	private int requested = 0;

	public Player(DecoderConfig config, Decoder decoder) {
		super(config, decoder);
		this.decoder = decoder;
	}

	public final void setVolume(float volume) {
		this.volume = volume;
	}

	public final float getVolume() {
		return this.volume;
	}

	/**
	 * What the next track's player takes over: volume and play time.
	 */
	public final Map getState() {
		Map state = new HashMap();
		state.put("volume", Float.valueOf(this.volume));
		state.put("elapsed", Long.valueOf(this.getElapsedNanos()));
		return state;
	}

	public final void restoreState(Map state) {
		// The map must hold both keys with the types getState puts in; a missing key throws.
		this.volume = ((Float) state.get("volume")).floatValue();
		this.elapsedBefore = ((Long) state.get("elapsed")).longValue();
	}

	/**
	 * True while audio goes out to the line.
	 */
	public final boolean isPlaying() {
		// Counts as playing only while not paused and with a write to the line in the last second.
		return !this.paused && System.currentTimeMillis() - this.lastWrite < 1000;
	}

	/**
	 * Play time of what the line has played, in nanoseconds.
	 */
	public final long getElapsedNanos() {
		SourceDataLine l = this.line;
		if (l == null) {
			return this.elapsedBefore;
		}
		return this.elapsedBefore
			+ (long) (l.getLongFramePosition() * 1000000000.0 / l.getFormat().getSampleRate());
	}

	/**
	 * Milliseconds of audio held in the player, not yet written to the line.
	 */
	public final int getBufferedTime() {
		int bytes = this.ring.available;
		synchronized (this.incoming) {
			for (int i = 0; i < this.incoming.size(); i++) {
				bytes += ((Chunk) this.incoming.get(i)).length();
			}
		}
		// At 44100 Hz, 176400 buffered bytes give 1000 ms.
		return (int) (bytes * 1000L / this.bytesPerSecond());
	}

	/**
	 * Milliseconds from a write to the line until it is heard.
	 */
	public final int getLatency() {
		SourceDataLine l = this.line;
		if (l == null) {
			return 0;
		}
		return (int) ((l.getBufferSize() - l.available()) * 1000L / this.bytesPerSecond());
	}

	private int bytesPerSecond() {
		int rate = this.decoder.getSampleRate();
		// 4 bytes per frame, for 16-bit stereo. A rate of 0 means the decoder has no format yet,
		// so 44100 Hz is assumed: 176400 bytes per second.
		return (rate == 0 ? 44100 : rate) * 4;
	}

	@Override
	public void start() throws Exception {
		this.paused = false;
		if (this.line != null) {
			this.line.start();
		}
		if (this.thread == null) {
			this.thread = new Thread("player") {
				@Override
				public final void run() {
					Player.this.play();
				}
			};
			this.thread.setDaemon(true);
			this.thread.start();
		}
		// The player thread is running before the source is asked to go on.
		this.source.begin();
	}

	@Override
	public void pause() throws Exception {
		this.paused = true;
		if (this.line != null) {
			this.line.stop();
		}
	}

	@Override
	public void onEnd(Stream source) {
		this.ending = true;
	}

	@Override
	public void onError(Stream source, Throwable t) {
		log.log("Decoder reported " + t);
	}

	@Override
	public void update() throws Exception {
		if (this.failure != null) {
			throw this.failure;
		}
		Chunk chunk;
		while ((chunk = this.takeChunk()) != null) {
			this.incoming.add(chunk);
			this.requested--;
		}
		// This is copied only after the loop above, so the source's last chunk is already in
		// incoming when ended turns true.
		this.ended = this.ending;
		if (this.drained) {
			this.terminate();
			return;
		}
		// Counts every chunk that is incoming or requested as one full CHUNK. Example: capacity
		// 131072, 65536 used, 2 incoming and 1 requested gives 131072 - 65536 - 3 * 4096 = 53248
		// bytes of room.
		int room = this.ring.capacity() - this.ring.available - (this.incoming.size() + this.requested) * CHUNK;
		// At most 4 requests are outstanding, and none are sent once the source has ended.
		while (!this.ending && room >= CHUNK && this.requested < 4) {
			this.requested++;
			room -= CHUNK;
			this.request();
		}
		this.nextDelay = 20;
	}

	@Override
	public void close() throws Exception {
		// Set before the interrupt, so the loop ends even when the interrupt lands outside the
		// sleep.
		this.closed = true;
		if (this.thread != null) {
			this.thread.interrupt();
		}
		super.close();
		Chunk chunk;
		while (!this.incoming.isEmpty() && (chunk = (Chunk) this.incoming.remove(0)) != null) {
			StreamPool.release(chunk);
		}
	}

	/**
	 * The player thread: fills the ring from the incoming chunks and drains it into the line.
	 */
	private void play() {
		try {
			while (!this.closed) {
				Chunk chunk = this.incoming.isEmpty() ? null : (Chunk) this.incoming.get(0);
				// A chunk is moved only when it fits whole into the ring; otherwise the ring is
				// drained first.
				if (chunk != null && this.ring.capacity() - this.ring.available >= chunk.length()) {
					this.incoming.remove(0);
					if (this.line == null) {
						this.open();
					}
					this.scale(chunk);
					this.ring.fill(chunk);
					StreamPool.release(chunk);
				} else if (!this.paused && this.ring.available >= 4 && this.line != null) {
					if (this.ring.drainTo(this.line, CHUNK) > 0) {
						this.lastWrite = System.currentTimeMillis();
					}
				} else {
					// Finishes only when the source has ended, no chunk waits and less than a
					// frame is left. drain blocks until the line has played out.
					if (this.ended && chunk == null && this.ring.available < 4) {
						if (this.line != null) {
							this.line.drain();
						}
						this.drained = true;
						break;
					}
					Thread.sleep(10);
				}
			}
		} catch (InterruptedException e) {
		} catch (Exception e) {
			this.failure = e;
		}
		// The line is closed here, on the player thread, whether the loop ended by drain, close or
		// failure.
		SourceDataLine l = this.line;
		if (l != null) {
			// The play time is kept: a closed line has no position.
			this.elapsedBefore = this.getElapsedNanos();
			this.line = null;
			l.close();
		}
	}

	private void open() throws Exception {
		AudioFormat format = new AudioFormat(this.decoder.getSampleRate(), 16, 2, true, false);
		SourceDataLine l = AudioSystem.getSourceDataLine(format);
		// The line buffer is as many bytes as the sample rate: 44100 bytes are 250 ms of 16-bit
		// stereo.
		l.open(format, (int) format.getSampleRate());
		if (!this.paused) {
			l.start();
		}
		log.log("Opened audio line at " + format.getSampleRate() + " Hz.");
		this.line = l;
	}

	/**
	 * Applies the volume to the 16-bit little-endian samples of a chunk.
	 */
	private void scale(Chunk chunk) {
		float v = this.volume;
		// Full volume leaves the samples untouched.
		if (v == 1.0f) {
			return;
		}
		byte[] d = chunk.data();
		for (int i = 0; i + 1 < chunk.length(); i += 2) {
			// The short cast gives the signed sample from the low and high bytes. The scaled value
			// is written back low byte first.
			int s = (int) (((short) ((d[i] & 0xff) | (d[i + 1] << 8))) * v);
			d[i] = (byte) s;
			d[i + 1] = (byte) (s >> 8);
		}
	}
}
