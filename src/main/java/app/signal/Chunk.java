/*
 * Contract for a timestamped block of bytes with string properties, copying into an array and
 * duplication.
 */
package app.signal;

public interface Chunk {
	public abstract int copyInto(byte[] dst, int srcStart, int dstStart, int count);
    public int length();
    public byte[] data();
	public long timestamp();
	public String getProperty(String key);
	public void setProperty(String key, String value);
	public Chunk copy();
	@Override
    public boolean equals(Object other);
}
