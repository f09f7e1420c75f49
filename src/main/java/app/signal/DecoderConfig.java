package app.signal;

/**
 * Named scheduling handle handed out by {@link TaskExecutor#createHandle(String)}.
 */
public interface DecoderConfig {
	void schedule(Runnable task);

	/**
	 * The delay is in milliseconds; values outside 1..50000 are replaced by 50.
	 */
	void schedule(Runnable task, long delay);

	String getName();
}
