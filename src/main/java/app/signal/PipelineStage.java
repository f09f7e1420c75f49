package app.signal;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * A component chained behind a source: the chunks the source passes on are queued here.
 */
public abstract class PipelineStage extends NamedComponent implements StreamListener {
	/**
	 * Set before the listener is added, so chunks the source sends at once already have a stage to
	 * reach.
	 */
	protected NamedComponent source;
	protected StreamPool chunkPool = new StreamPool();
	private List chunks = Collections.synchronizedList(new LinkedList());

	public PipelineStage(DecoderConfig config, Stream source) {
		super(config);
		// The source must also be a NamedComponent, or the cast throws before this stage is
		// registered as a listener.
		this.source = (NamedComponent) source;
		source.addListener(this);
	}

	/**
	 * Called for every chunk queued from the source.
	 */
	public void onData(Stream source, Chunk chunk) { }

	/**
	 * Called when the stage after this one asks for a chunk.
	 */
	public void onRequest() { }

	public void onEnd(Stream source) { }

	public void onChunk(Chunk chunk) throws Exception { }

	/**
	 * Asks the source stage for one more chunk.
	 */
	protected final void request() {
		// Only a source that is itself a stage can be asked; any other source sends at its own
		// pace.
		if (this.source instanceof PipelineStage) {
			((PipelineStage) this.source).onRequest();
		}
	}

	/**
	 * Oldest queued chunk, or null when none is queued.
	 */
	public final Chunk takeChunk() {
		// The lock covers the check and the remove, so two takers cannot both see one chunk and
		// remove it twice.
		synchronized (this.chunks) {
			return this.chunks.isEmpty() ? null : (Chunk) this.chunks.remove(0);
		}
	}

	/**
	 * Hands the oldest queued chunk to onChunk.
	 */
	@Override
	public void update() throws Exception {
		Chunk chunk = this.takeChunk();
		if (chunk != null) {
			this.onChunk(chunk);
		}
	}

	/**
	 * Drops every queued chunk.
	 */
	public void reset() throws Exception {
		Chunk chunk;
		while ((chunk = this.takeChunk()) != null) {
			StreamPool.release(chunk);
		}
	}

	/**
	 * Drops the queue and ends the source with this stage.
	 */
	@Override
	public void close() throws Exception {
		// The listener is removed first, so no chunk is queued after reset has emptied the queue.
		this.source.removeListener(this);
		this.reset();
		this.source.terminate();
	}

	@Override
	public final void onFrame(Stream source, Chunk chunk) {
		// The chunk is queued before onData runs, so onData already finds it in the queue.
		this.chunks.add(chunk);
		this.onData(source, chunk);
	}

	@Override
	public final void onComplete(Stream source) {
		this.onEnd(source);
	}

	@Override
	public void onError(Stream source, Throwable t) { }

	@Override
	public void onOpen(Stream source) { }

	@Override
	public void onClose(Stream source) { }
}
