package app.signal;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * This class is used to buffer input for decoders.
 */

public class ByteBuffer {

    private static ClassLogger LOG = ServiceLocator.forClass(ByteBuffer.class);

    private int resetCount;

    /**
     * Underlying buffer array.
     */
    public byte[] data;

    /**
     * Current position in the array
     */
    public int offset;

    /**
     * Buffer size
     */
    private int count;

    /**
     * Buffer capacity
     */
    private int capacity;

    /**
     * Number of prepare calls so far
     */
    public long prepareCount = 0;


    /**
     * Create an empty ByteBuffer.
     */
    public ByteBuffer() {
        clear();
        resetCount = 0;
    }

    /**
     * This method clears the buffer by reseting the index and freeing the
     * memory that the underlying byte array holds.
     */
    public final void clear() {
        // Drops the array; the next prepare allocates a new one.
        data = null;
        capacity = 0;
        reset();
    }


    /**
     * This method clears the buffer by reseting the index but does not
     * free any of the memory.
     */
    public final void reset() {
        resetCount++;
        // This builder is created and discarded; it has no effect.
        new StringBuilder("AB[").append(resetCount).append("] reset & ").append(offset).append(" : ").append(count);
        count = 0;
        offset = 0;
    }


    /**
     * Returns unread bytes.
     */
    public final int available() {
        return count - offset;
    }


    /**
     * The parser should call this method if it needs more data to decode.  It
     * moves the unread data to the start of the array and resets the index
     * to 0.  It also creates and/or enlarges the internal byte array if
     * needed.
     * <p/>
     * The method returns the number of bytes held, i.e. the position at which
     * new data is to be written.
     */
    public final int prepare(int needed) {
        prepareCount ++;
        if (offset != 0) {
            // Compacts unread bytes to the front so new data is appended at count.
            count -= offset; // Compact the buffer
            if (count > 0) {
                System.arraycopy(data, offset, data, 0, count);
            }
            resetCount++;
            new StringBuilder("AB[").append(resetCount).append("] prep(").append(needed).append(") & ").append(offset).append(" : ").append(count);
            offset = 0;
        }

        // Expand capacity if necessary
        if (needed > (capacity - count)) {
            // Adds 4096 spare bytes; needed 100 with count 50 allocates 4246.
            int newCapacity = needed + count + 1024 * 4;
            if (data != null) {
                byte[] newData = new byte[newCapacity];
                // Only the count held bytes are copied; they are already at index 0.
                System.arraycopy(data, 0, newData, 0, count);
                data = newData;
            } else {
                data = new byte[newCapacity];
            }
            capacity = newCapacity;
        }
        // Callers write new data starting at this index.
        return count;
    }


    /**
     * The parser calls this method to tell the ByteBuffer how many bytes
     * it has added to the array.  It returns false if they would exceed the
     * capacity, or true otherwise.
     */
    public final boolean advance(int n) {
        // Adding n would pass capacity, so the count is left unchanged.
        if ((count + n) > capacity) {
            return false;
        }
        count += n;
        return true;
    }


    /**
     * This method allows a specific number of bytes to be discarded in
     * the buffer
     *
     * @param n number of bytes to skip
     */
    public final void skip(long n) {
        // This check runs only when assertions are enabled.
        assert n <= (count - offset);
        resetCount++;
        offset += n;
        if (offset == count) {
            // When all bytes are read, both indices return to 0 so the next prepare copies
            // nothing.
            offset = count = 0;
        }
    }


    /**
     * This method checks whether the unread data starts with the given
     * string, compared exactly.  The String being compared should only
     * consist of ASCII characters;
     */
    public final boolean matchesAscii(String expected) {
        try {
            byte[] test = expected.getBytes("US-ASCII");
            // Only the unread bytes are compared, so fewer than expected never match.
            byte[] sub = Arrays.copyOfRange(data, offset, Math.min(offset + expected.length(), count));
            return Arrays.equals(test, sub);
        } catch (UnsupportedEncodingException ex) {
        }
        // Reached only when US-ASCII is not supported.
        return false;
    }

}
