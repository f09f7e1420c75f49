/*
 * Sits between a source stream and downstream listeners, counting buffered bytes as onData arrives
 * and handing chunks out in update. It starts in buffering mode and sends nothing until
 * dataInBuffer reaches threshold. After that it sends up to three chunks per update while requests
 * (reqCount) keep up with sends (sentCount), and a drop below minThreshold resumes buffering. At
 * end of stream it drains the remaining data and then terminates.
 */
package app.signal;

/**
 * A buffer that slowly consumes data from a source.
 * Generally these will operate on the data coming from a
 * {@link StreamDownloader} but this isn't required.
 */
public class StreamBuffer extends PipelineStage implements DataListener {
	
	private static ClassLogger LOG = ServiceLocator.forClass(StreamBuffer.class);
	private long last = 0;
	private long highest = 0;
	private int[] bandAvg = new int[20];
	/**
	 * Starts at 16 KiB; setBufferSizes keeps it at min until the first send, after which it is
	 * raised to max.
	 */
	private int threshold = 1024 * 16;
	private int minThreshold = 1024 * 16;
	private int headroom = 1024 * 48;
	private int dataInBuffer = 0;
	private int sent = 0;
	/**
	 * 47 ms, the polling delay used while buffering or sending.
	 */
	private long delay = 47;
	/**
	 * Number of chunks update may send in one round, capped at 3.
	 */
	private int aggressive = 0;
	/**
	 * These counters are volatile because onRequest may run on another thread than update.
	 */
	private volatile int reqCount = 0;
	private volatile int sentCount = 0;
	private long lastQueryTime = 0;
	private boolean stopping = false;
	private boolean buffering = true;
	private long bufferingStart = 0;
	private boolean theEnd = false;
	private boolean firstTime = true;
	private boolean resized = false;
	
	private long lastDebug = System.currentTimeMillis();
	

	public StreamBuffer(DecoderConfig dc, Stream source) {
		super(dc, source);
		
		for (int i = 0; i < bandAvg.length; i++) {
			bandAvg[i] = 0;
		}
	}
	
	/**
	 * Returns true if this buffer is filling.
	 * 
	 * @return True while the buffer is filling,
	 * 			otherwise False.
	 */
	public final boolean isBuffering() {
		return this.buffering;
	}
	
	@Override
	public final void reset() throws Exception {
		this.stopping = false;
		this.buffering = true;
		this.theEnd = false;
		super.reset();
	}

	@Override
	public final void onChunk(Chunk chunk) throws Exception {
		
		// Chunks arriving here go straight to listeners, outside the dataInBuffer count.
		this.highest = chunk.timestamp();
		
		//Notify listeners
		this.dispatcher.onFrame(this, chunk);
		
		super.update();
	}
	
	@Override
	public final void start() throws Exception {
		super.start();
		
		if (!this.stopping) {
			this.source.begin();
			// Start time for the fill-time message and for the 5-second starvation check in
			// update.
			this.bufferingStart = System.currentTimeMillis();
		}
	}
	
	@Override
	public final void pause() throws Exception { }
	
	public final float getFillRatio() {
		return (float) this.dataInBuffer / this.threshold;
	}
	
	public final int getBufferedMillis(int bitRate) {
		if (bitRate == 0) {
			// A zero rate falls back to 44000 bits/s, which is 5500 bytes/s; e.g. a rate of 128
			// becomes 128000, which is 16000 bytes/s, so 32000 buffered bytes give 2000 ms.
			bitRate = 44000;
		}

		// Treat small values as kbit/s.
		if (bitRate < 1000) {
			bitRate = bitRate * 1000;
		}
		
		int rate = bitRate / 8;
		return this.dataInBuffer * 1000 / rate;
	}
	
	/**
	 * Sizes at or below 8192 are raised to 8192; pairs over 1 MiB, or with max below min, are
	 * ignored.
	 */
	public final void setBufferSizes(int min, int max) {
		
		if (min <= 8192) {
			min = 8192;
		}
		
		if (max <= 8192) {
			max = 8192;
		}
		
		// After the raise above, only the 1 MiB cap and max below min can reject the pair.
		if (max < min || min < 8192 || min > 1024 * 1024 || 
			max < 8192 || max > 1024 * 1024) {
			
			return;
		}
		
		this.minThreshold = min;
		this.threshold = max;
		// Example: Pipeline's defaults 4096 and 51200 give min 8192, max 51200 and headroom 43008;
		// before the first send, threshold is 8192.
		this.headroom = this.threshold - this.minThreshold;
		
		if (this.headroom < 0) {
			this.headroom = 0;
		}
		
		if (this.firstTime) {
			this.threshold = this.minThreshold;
		}
	}
	
	@Override
	public final void onRequest() {
		this.reqCount++;
		this.lastQueryTime = System.currentTimeMillis();
	}
	
	@Override
	public final void update() throws Exception {
		
		if (this.isTerminated()) {
			return;
		} else if (System.currentTimeMillis() - this.lastQueryTime > 5500) {
			this.reqCount = this.sentCount;
			this.lastQueryTime = System.currentTimeMillis();
		}
		
		// Sends only when requests keep up and buffering has ended, or once the end of the stream
		// is reached.
		if (this.reqCount >= this.sentCount && (!this.buffering || this.theEnd)) {
				
			if (this.resized) {
				this.threshold -= 1024 * 30;
				this.resized = false;
			}
			
			// The first send round raises threshold to max plus 30 KiB, and the next round removes
			// the extra 30 KiB.
			if (this.firstTime) {
				this.threshold = this.minThreshold + this.headroom;
				this.threshold += 1024 * 30;
				firstTime = false;
				resized = true;
			}
							
			if (this.dataInBuffer > 0) {
				// Each round adds one to aggressive, and the loop spends it; after the buffer ran
				// dry, the empty branch leaves aggressive at 1 or more, so a later round can send
				// up to 3 chunks.
				this.aggressive++;
				
				if (this.aggressive > 3) {
					this.aggressive = 3;
				}
				
				while (this.aggressive > 0 && this.dataInBuffer > 0) {
					Chunk chunk = this.takeChunk();
					this.dataInBuffer -= chunk.length();														
					
					if (System.currentTimeMillis() - 
						this.lastDebug > 4000) {
						
						new StringBuilder()
							.append("Buffer contains ")
							.append(this.dataInBuffer)
							.append(" / ")
							.append(this.threshold)
							.append(" bytes (")
							.append(this.dataInBuffer * 100 / this.threshold)
							.append("%).")
							.toString();
						
						this.lastDebug = System.currentTimeMillis();
					}
					
					this.sent += chunk.length();
					this.dispatcher.onFrame(this, chunk);
					this.sentCount++;
					this.aggressive--;
				}
			} else if (this.dataInBuffer <= 0) {
				// An empty buffer after the end of the stream finishes this stage; otherwise it
				// restarts buffering and grows aggressive after 5 s without data.
				if (this.theEnd) {
					this.terminate();
				} else {
					if (this.aggressive == 0) {
						this.bufferingStart = System.currentTimeMillis();
						this.buffering = true;
						this.aggressive = 1;
					}
					
					if (System.currentTimeMillis() - this.bufferingStart > 5000) {
						this.aggressive++;
					}
				}
			}
			
			// Below minThreshold, buffering resumes, and onData ends it again once threshold is
			// reached.
			if (this.dataInBuffer < this.minThreshold) {
				new StringBuilder()
					.append("Buffering triggered at ")
					.append(this.dataInBuffer)
					.append(" bytes.")
					.toString();
				
				this.bufferingStart = System.currentTimeMillis();
				this.buffering = true;
			}
		}
		
		// sent only grows, so after 30 KiB in total, or while buffering, update runs every 47 ms;
		// otherwise it runs every 350 ms.
		if (this.sent > 30 * 1024 || this.buffering) {
			this.nextDelay = this.delay; return;
		}
		
		this.nextDelay = 350;
	}
	
	/**
	 * Accounts for newly received data.
	 */
	@Override
	public final void onData(Stream source, Chunk data) {
		this.dataInBuffer += data.length();

		if (this.buffering && this.dataInBuffer >= this.threshold) {
			new StringBuilder()
				.append("Buffering turned off, as ")
				.append(this.dataInBuffer)
				.append(" bytes of ")
				.append(this.threshold)
				.append(" have been buffered.")
				.toString();
			
			this.buffering = false;
			new StringBuilder()
				.append("It took ")
				.append(System.currentTimeMillis() - this.bufferingStart)
				.append(" ms to fill the buffer.")
				.toString();
		}
		
		// When we have too much data in
		// the buffer, hand the oldest chunks out, all but the one just received.
		if (this.dataInBuffer >= 1024 * 1024) {
			// At 1 MiB, the oldest chunks are returned to chunkPool without being sent until the
			// total falls below 1 MiB minus threshold, always keeping the newest chunk; e.g. a
			// threshold of 51200 trims below 997376 bytes.
			while (this.dataInBuffer > data.length() && this.dataInBuffer >= (1024 * 1024) - this.threshold) {
				Chunk chunk = this.takeChunk();
				this.dataInBuffer -= chunk.length();
				this.chunkPool.release(chunk);
			}
		}
		
		this.last = data.timestamp();
		
		if (this.highest < this.last) {
			this.highest = this.last;
		}
	}
	
	@Override
	public final void onError(Stream source, Throwable t) { }
	
	@Override
	public final void onEnd(Stream source) {
		this.theEnd = true;
	}
}
