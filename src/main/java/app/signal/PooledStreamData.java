package app.signal;

import java.util.HashMap;

/**
 * Poolable StreamData implementation
 */
public final class PooledStreamData implements Chunk {

    private byte[] data;
    private int length;
    private long timestamp;
    private boolean valid;

    private HashMap properties = new HashMap();

    public PooledStreamData() {
        // Starts with 50 KiB; load replaces it only when a larger size is needed.
        data = new byte[1024 * 50];
        length = 0;
        timestamp = 0;
        valid = false;
    }

    public final void invalidate() {
        // Invalid instances throw on copyInto, length and timestamp.
        valid = false;
        length = 0;
        timestamp = 0;
        properties.clear();
    }

    public final void load(byte[] buffer, int start, int end, long timestamp) {
        // end is an index in buffer, so size bytes are copied from start.
        int size = end - start;
        if (size > data.length) {
            data = new byte[size];
        }
        this.length = size;
        this.timestamp = timestamp;
        System.arraycopy(buffer, start, data, 0, size);
        valid = true;
    }

    @Override
    public final int copyInto(byte dst[], int srcStart, int dstStart, int count) {
        // Touching a released instance throws at once.
        if (!valid)
            throw new RuntimeException("A dead StreamData has been touched.") {
            };

        int len = count;
        // srcStart is checked against length, as it is the index in this.data.
        if (srcStart + len > length) {
            len = length - srcStart;
        }
        if (dstStart + len > dst.length) {
            len = dst.length - dstStart;
        }

        if (srcStart + len < 0) {
            throw new IndexOutOfBoundsException("position + length < 0");
        }

        if (dstStart + len < 0) {
            throw new IndexOutOfBoundsException("offset + length < 0");
        }

        // Copies from this.data at srcStart into the argument array at dstStart.
        System.arraycopy(this.data, srcStart, dst, dstStart, len);
        return len;
    }

    /**
     * Returns the backing array.
     *
     * @return data.
     */
    @Override
    public final byte[] data() {
        return data;
    }

    @Override
    public final int length() {
        if (!valid)
            throw new RuntimeException("A dead StreamData has been touched.") {
            };
        return length;
    }

    @Override
    public final long timestamp() {
        if (!valid)
            throw new RuntimeException("A dead StreamData has been touched.") {
            };
        return timestamp;
    }

    @Override
    public final String getProperty(String key) {
        return (String)properties.get(key);
    }

    @Override
    public final void setProperty(String key, String value) {
        properties.put(key, value);
    }

    @Override
    public final Chunk copy() {
        // A new pooled instance with the same bytes and timestamp, and no headers.
        return StreamPool.obtain(data, 0, length(), timestamp());
    }
}
