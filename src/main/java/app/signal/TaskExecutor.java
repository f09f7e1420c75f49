/*
 * Runs Runnables on one high-priority thread in order of due time, kept in a TreeSet. Components
 * get DecoderConfig handles from createHandle and schedule work through them. nextTask checks
 * every 10 ms until the earliest task is due, then removes it, and the thread runs it. shutdown
 * sets the closed flag and interrupts the thread, whose loop then stops.
 */
package app.signal;

import java.util.TreeSet;

/**
 * Runs scheduled tasks on a single executor thread.
 */
public final class TaskExecutor {
	
	private TreeSet tasks;
	private Object lock = new Object();
	private boolean closed = false;
	private Thread thread;
	
	public TaskExecutor() {
		ThreadGroup tg = Thread.currentThread().getThreadGroup();
		
		try {
			// The parent thread group is preferred; if getting it throws, the current group is
			// kept.
			tg = Thread.currentThread().getThreadGroup().getParent();
		} catch (Throwable e) {
		}
		
		this.tasks = new TreeSet();
		this.thread = new Thread(tg, "executor-thread") {
			
			@Override
			public final void run() {
				while (!TaskExecutor.this.isShutdown()) {
					try {
						// An interrupt during the wait for a task lands in the empty catch, and
						// the loop then rechecks isShutdown.
						TaskExecutor.takeNextTask(TaskExecutor.this).run();
						Thread.yield();
					} catch (InterruptedException e) {
					} catch (RuntimeException e) {
						// A failed task is reported and the tasks after it still run.
						e.printStackTrace();
					}
				}
			}
		};
		
		this.thread.start();
		
		int priority = this.thread.getPriority();
		
		try {
			// Priority is raised after the thread starts; the messages below print whether the
			// change took effect.
			this.thread.setPriority(Thread.MAX_PRIORITY);
		} catch (Throwable t) {
			System.out.println("Executor: Problem setting thread priority: " + t);
		}
		
		if (this.thread.getPriority() != priority) {
			System.out.println("Executor: Priority has been set from " + priority + 
				 " to " + this.thread.getPriority());
		} else {
			System.out.println("Thread priority did not change: " + priority);
		}
	}
	
	public final void shutdown() {
		synchronized (this.lock) {
			this.closed = true;
		}
		
		this.thread.interrupt();
	}
	
	private void schedule(Runnable task, long delay, String name) {
		// Delays of 0 or less, or over 50 s, become 50 ms; e.g. scheduling with delay 0 runs the
		// task about 50 ms later.
		if (delay <= 0 || delay > 50000) {
			System.err.println("Task added out of range.");
			delay = 50;
		}
		
		synchronized (this.tasks) {
			this.tasks.add(
				new ScheduledTask(task, System.currentTimeMillis() + delay, name)
			);
		}
	}
	
	private ScheduledTask nextTask() throws InterruptedException {
		ScheduledTask next = null;
		
		while(next == null) {
			synchronized (this.tasks) {
				// The strict comparison means a task due exactly now waits for the next 10 ms
				// check.
				if (!this.tasks.isEmpty() && 
						((ScheduledTask) this.tasks.first()).runAt < System.currentTimeMillis()) {
					
					next = (ScheduledTask) this.tasks.first();
					this.tasks.remove(next);
				}
			}
			
			if (next == null) {
				Thread.sleep(10);
			}
		}
		
		return next;
	}
	
	/**
	 * Builds a new DecoderConfig with the
	 * specified name.
	 * 
	 * @return
	 * 		The decoder configuration.
	 */
	public final DecoderConfig createHandle(final String handleName) {
		
		return new DecoderConfig() {
			private String name = handleName;
			
			@Override
			public final void schedule(Runnable task) {
				// Without a delay, a task runs 50 ms after scheduling.
				TaskExecutor.this.schedule(task, 50, this.name);
			}
			
			@Override
			public final void schedule(Runnable task, long delay) {
				TaskExecutor.this.schedule(task, delay, this.name);
			}
			
			@Override
			public final String getName() {
				return this.name;
			}
		};
	}
	
	public final boolean isShutdown() {
		boolean closed;
		
		synchronized (this.lock) {
			closed = this.closed;
		}
		return closed;
	}
	
	public static void scheduleOn(TaskExecutor ex, Runnable task, long delay, String name) {
		ex.schedule(task, delay, name);
	}
	
	public static ScheduledTask takeNextTask(TaskExecutor ex) throws InterruptedException {
		return ex.nextTask();
	}
	
	private static final class ScheduledTask implements Runnable, Comparable {
		private Runnable task;
		public long runAt;
		
		public ScheduledTask(Runnable task, long runAt, String name) {
			this.task = task;
			this.runAt = runAt;
		}
		
		@Override
		public final void run() {
			this.task.run();
		}
		
		@Override
		public final int compareTo(Object o) {
			ScheduledTask t = (ScheduledTask) o;
			
			if(this.runAt < t.runAt) {
				return -1;
			} else if(this.runAt > t.runAt) {
				return 1;
			} else {
				// Ties on runAt are settled by Object's default toString, class name plus identity
				// hash, so separate tasks due in the same millisecond normally stay distinct;
				// TreeSet treats a compareTo result of 0 as a duplicate.
				return this.toString().compareTo(t.toString());
			}
		}
		
		@Override
		public final boolean equals(Object o) {
			ScheduledTask t;
			
			if(!(o instanceof ScheduledTask)) {
				return false;
			} else if ((t = (ScheduledTask) o).runAt == this.runAt &&
				t.task == this.task) {
				return true;
			} else {
				return false;
			}
		}
	}
}
