/*
 * Builds a new PlayerPanel on each call to create and holds no state.
 */
package app.signal;

public final class BufferPoolFactory {

	public static PlayerPanel create() {
		return new PlayerPanel();
	}
}
