/*
 * Collects decoded PCM for the decoder tests. begin starts the source; each update drains every
 * waiting chunk into bytes, returns it to the pool, requests asks more and asks to run again after
 * 5. await polls ended, which onEnd sets, and returns what was kept.
 */
package app.signal;

import java.io.ByteArrayOutputStream;

/**
 * Last stage in the tests: asks its source for asks chunks an update and keeps their bytes.
 */
public class PcmSink extends PipelineStage {
	public final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	public volatile int asks;
	public volatile boolean ended = false;

	public PcmSink(Stream source, int asks) {
		super(Chains.EXECUTOR.createHandle("sink"), source);
		this.asks = asks;
	}

	@Override
	public void start() {
		this.source.begin();
	}

	@Override
	public void update() {
		Chunk chunk;
		while ((chunk = this.takeChunk()) != null) {
			this.bytes.write(chunk.data(), 0, chunk.length());
			StreamPool.release(chunk);
		}
		for (int i = 0; i < this.asks; i++) {
			this.request();
		}
		this.nextDelay = 5;
	}

	@Override
	public void onEnd(Stream source) {
		this.ended = true;
	}

	public byte[] await(long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!this.ended && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		// Gives chunks still in flight a last moment to be written before the bytes are copied.
		Thread.sleep(50);
		return this.bytes.toByteArray();
	}
}
