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

    public final void load(byte[] buffer, int start, int length, long timestamp) {
        // length is the end index in buffer, so size bytes are copied from start.
        int size = length - start;
        if (size > data.length) {
            data = new byte[size];
        }
        this.length = size;
        this.timestamp = timestamp;
        System.arraycopy(buffer, start, data, 0, size);
        valid = true;
    }

    @Override
    public final int copyInto(byte data[], int dstStart, int srcStart, int intLen) {
        // Touching a released instance throws at once.
        if (!valid)
            throw new RuntimeException("A dead StreamData has been touched.") {
            };

        int len = intLen;
        // dstStart is checked against length, but it is used as the source index in this.data.
        if (dstStart + len > length) {
            len = length - dstStart;
        }
        if (srcStart + len > data.length) {
            len = data.length - srcStart;
        }

        if (dstStart + len < 0) {
            throw new IndexOutOfBoundsException("position + length < 0");
        }

        if (srcStart + len < 0) {
            throw new IndexOutOfBoundsException("offset + length < 0");
        }

        // Copies from this.data at dstStart into the argument array at srcStart.
        System.arraycopy(this.data, dstStart, data, srcStart, len);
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
