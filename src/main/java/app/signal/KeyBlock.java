/*
 * Plain holder of four single bytes and two 16-byte arrays, without behavior.
 */
package app.signal;

public final class KeyBlock {
    public byte first;
    public byte second;
    public byte third;
    public byte fourth;
    public byte[] keyA = new byte[16];
    public byte[] keyB = new byte[16];
    public KeyBlock() {}
}
