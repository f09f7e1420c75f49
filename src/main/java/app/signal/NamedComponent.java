package app.signal;

/**
 * Base of every component: its hooks run as tasks on the executor thread of its handle.
 * begin() runs start(), then update() every nextDelay ms; suspend() runs pause() and holds the
 * updates until the next begin() runs start() again; terminate() runs close() once and completes
 * the component.
 */
public abstract class NamedComponent implements Stream {
	protected DecoderConfig config;
	protected ListenerList dispatcher = new ListenerList();
	protected long nextDelay = 50;

	private Object lock = new Object();
	private boolean begun = false;
	private boolean started = false;
	private boolean running = false;
	private boolean wanted = false;
	/**
	 * suspend() was asked for since the last step, so a begin() after it still runs start().
	 */
	private boolean suspended = false;
	private boolean stepping = false;
	/**
	 * Set by moveToNext(): the first start calls no onStart().
	 */
	private boolean quiet = false;
	private volatile boolean terminated = false;
	/**
	 * Raised whenever the updates restart or end, so a stale update task stops.
	 */
	private int generation = 0;

	public NamedComponent(DecoderConfig config) {
		this.config = config;
	}

	public void start() throws Exception { }

	public void update() throws Exception { }

	public void pause() throws Exception { }

	public void close() throws Exception { }

	@Override
	public void onStart() { }

	@Override
	public void onPause() { }

	@Override
	public void onResume() { }

	@Override
	public void onStop() { }

	@Override
	public final void addListener(StreamListener listener) {
		this.dispatcher.addListener(listener);
	}

	@Override
	public final boolean removeListener(StreamListener listener) {
		return this.dispatcher.removeListener(listener);
	}

	/**
	 * Events of this component also go to the given list.
	 */
	public final void setDispatcher(ListenerList list) {
		this.dispatcher.addListener(list);
	}

	public final boolean isTerminated() {
		return this.terminated;
	}

	/**
	 * Starts or resumes the component; on a running one it only calls onStart().
	 */
	public final void begin() {
		synchronized (this.lock) {
			if (this.terminated) {
				return;
			}
			// A running, wanted component only gets onStart(); anything else, or a pending
			// suspend, records the wanted state and leaves the work to one step.
			if (!(this.running && this.wanted) || this.suspended) {
				this.begun = true;
				this.wanted = true;
				this.scheduleStep();
				return;
			}
		}
		// Called outside the lock, on the caller's thread.
		this.onStart();
	}

	/**
	 * Starts the component as begin() does, but leaves onStart() to a later begin() on the running
	 * component.
	 */
	public final void moveToNext() {
		synchronized (this.lock) {
			this.quiet = true;
		}
		this.begin();
	}

	public final void suspend() {
		synchronized (this.lock) {
			if (this.terminated) {
				return;
			}
			this.wanted = false;
			this.suspended = true;
			this.scheduleStep();
		}
	}

	public final void terminate() {
		boolean wasRunning;
		synchronized (this.lock) {
			if (this.terminated) {
				return;
			}
			this.terminated = true;
			wasRunning = this.running;
			this.running = false;
			this.generation++;
		}
		// Errors from close() go to the listeners, and termination still completes.
		try {
			this.close();
		} catch (Throwable t) {
			this.dispatcher.onError(this, t);
		}
		this.onStop();
		// onClose follows only an onOpen that was not closed by a pause.
		if (wasRunning) {
			this.dispatcher.onClose(this);
		}
		this.dispatcher.onComplete(this);
	}

	private void scheduleStep() {
		// Steps coalesce: while one is scheduled, later calls only change the state it will read.
		if (!this.stepping) {
			this.stepping = true;
			this.config.schedule(new Runnable() {
				@Override
				public final void run() {
					NamedComponent.this.step();
				}
			}, 1);
		}
	}

	/**
	 * Brings the running state to the one last asked for by begin() or suspend(), pausing first
	 * when a suspend() came in between.
	 */
	private void step() {
		boolean first;
		boolean run;
		boolean cycle;
		boolean wasRunning;
		synchronized (this.lock) {
			this.stepping = false;
			if (this.terminated || !this.begun) {
				return;
			}
			first = !this.started;
			this.started = true;
			run = this.wanted;
			cycle = this.suspended;
			this.suspended = false;
			wasRunning = this.running;
		}
		try {
			// A suspend in between pauses even when running is wanted again, so start() runs once
			// more.
			if (wasRunning && (cycle || !run)) {
				this.pause();
				this.changeRunning(false);
				this.onPause();
				this.dispatcher.onClose(this);
				wasRunning = false;
			}
			if (run && !wasRunning) {
				this.start();
				this.changeRunning(true);
				this.dispatcher.onOpen(this);
				if (first) {
					if (!this.quiet) {
						this.onStart();
					}
				} else {
					this.onResume();
				}
			} else if (first) {
				// begun and suspended before it ever ran
				this.start();
				this.pause();
				this.onPause();
				this.dispatcher.onClose(this);
			}
		} catch (Throwable t) {
			this.fail(t);
		}
	}

	private void changeRunning(boolean run) {
		int gen;
		synchronized (this.lock) {
			// After termination no update is scheduled.
			if (this.terminated) {
				return;
			}
			this.running = run;
			// A new generation stops any update chain of the previous run.
			gen = ++this.generation;
		}
		if (run) {
			this.scheduleUpdate(gen, 1);
		}
	}

	private void scheduleUpdate(final int gen, long delay) {
		this.config.schedule(new Runnable() {
			@Override
			public final void run() {
				NamedComponent.this.runUpdate(gen);
			}
		}, delay);
	}

	private void runUpdate(int gen) {
		synchronized (this.lock) {
			// Checked before and after update(), which may itself suspend or terminate.
			if (gen != this.generation) {
				return;
			}
		}
		try {
			this.update();
		} catch (Throwable t) {
			// A failing update reports the error and terminates the component.
			this.fail(t);
			return;
		}
		synchronized (this.lock) {
			if (gen != this.generation) {
				return;
			}
		}
		this.scheduleUpdate(gen, this.nextDelay);
	}

	private void fail(Throwable t) {
		this.dispatcher.onError(this, t);
		this.terminate();
	}
}
