/*
 * Bundles a boolean flag with two ints kept in a new two-element array; only of can construct it.
 */
package app.signal;

public final class ChannelPair {
    public boolean flag;
    public int[] values;
    private ChannelPair(boolean f, int a, int b) {
        flag = f;
        values = new int[2];
        values[0] = a;
        values[1] = b;
    }
    public static ChannelPair of(boolean f, int a, int b) {
        return new ChannelPair(f, a, b);
    }
}
