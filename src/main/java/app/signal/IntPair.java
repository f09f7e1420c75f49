/*
 * Mutable pair of ints built only through of, which returns a new instance on each call.
 */
package app.signal;

public final class IntPair {
	public int first;
	public int second;
	
	private IntPair(int a, int b) {
		this.first = a;
		this.second = b;
	}
	
	public static IntPair of(int a, int b) {
		return new IntPair(a, b);
	}
	
	static {
		new IntPair(0, 0);
	}
}
