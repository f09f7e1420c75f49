/*
 * Watches a stream for one track index. When the stream completes, unless the pipeline has
 * terminated, the listener detaches and asks the pipeline to play (play true) or prefetch (play
 * false) the following track. An error makes it skip the next completion and stay attached.
 */
package app.signal;

public final class TrackListener implements StreamListener {
	private boolean ignoreNext = false;
	private int index = 0;
	private boolean play = false;
	public final Pipeline pipeline;
	
	public TrackListener(Pipeline p, int track, boolean play) {
		pipeline = p;
		index = track;
		this.play = play;
	}
	
	@Override
	public final void onOpen(Stream source) { }

	@Override
	public final void onFrame(Stream source, Chunk data) {
	}

	@Override
	public final void onError(Stream source, Throwable t) {
		this.ignoreNext = true;
	}

	@Override
	public final void onClose(Stream source) {
		
	}

	@Override
	public final void onComplete(Stream source) {
		if (!Pipeline.isFinished(pipeline)) {
			if (this.ignoreNext) {
				this.ignoreNext = false;
				return;
			}
			
			source.removeListener(this);
			if (this.play) {
				Pipeline.playTrackOf(pipeline, this.index);
			} else {
				Pipeline.prefetchTrackOf(pipeline, this.index);
			}

		}
	}
}
