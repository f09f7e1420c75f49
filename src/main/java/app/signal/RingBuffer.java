package app.signal;

import javax.sound.sampled.SourceDataLine;

/**
 * RingBuffer class
 * <p/>
 * A byte ring buffer filled from chunks by a producer thread and drained
 * to a SourceDataLine by a consumer thread.
 */

public final class RingBuffer {

    /**
     * internal byte array buffer
     */
    private byte[] buffer;

    /**
     * Number of bytes free in the buffer
     */
    private int free;

    /**
     * Number of bytes written to the buffer
     */
    public int available;

    /**
     * Index for the next byte to be read from the buffer
     */
    private int readPos;

    /**
     * Index for the next byte to be written to the buffer
     */
    private int writePos;

    /**
     * Lock for mutex
     */
    private Object lock = new Object();

    /**
     * Construct a RingBuffer.
     */
    public RingBuffer(final int size) {
        // One slot is kept unused so that readPos == writePos means empty, not full; capacity is
        // size.
        buffer = new byte[size + 1];
        free = 0;
        available = 0;
        readPos = writePos = 0;
        // Sets free to size and available to 0 for the empty buffer.
        updateIndices();
    }

    /**
     * Wraps the read and write positions and recomputes the free and available counts.
     */
    private void updateIndices() {
        synchronized (lock) {
            // Positions may land exactly on buffer.length after a copy; wrap them to 0 here.
            if (readPos == buffer.length) {
                readPos = 0;
            }
            if (writePos == buffer.length) {
                writePos = 0;
            }

            // With length 9, write 2 and read 7, used is (9+2-7)%9 = 4, so free is 9-4-1 = 4.
            free = buffer.length - (buffer.length + writePos - readPos) % buffer.length - 1;
            available = (buffer.length + writePos - readPos) % buffer.length;
        }
    }

    /**
     * Waits until there are at least len bytes free to be written to the buffer, polling every 20ms.
     * Calling from the producer thread is intended.
     *
     * @param len the number of free bytes to wait for.
     * @throws InterruptedException is any thread has interrupted the current thread.
     */
    private void awaitFree(final int len) throws InterruptedException {
        int current = 0;
        while (true) {
            if (current < len) {
                synchronized (lock) {
                    // Only the read of free is locked; the sleep happens outside the lock so the
                    // consumer can progress.
                    current = free;
                }
                if (current < len) {
                    // If len exceeds capacity, this loop never ends.
                    Thread.sleep(20);
                }
            } else {
                break;
            }
        }
    }

    /**
     * Waits until there are at least len bytes available to be read from the buffer, polling every 20ms.
     * Calling from the consumer thread is intended.
     *
     * @param len the number of bytes the thread should wait for.
     * @throws InterruptedException is any thread has interrupted the current thread.
     */
    private void awaitData(final int len) throws InterruptedException {
        int current = 0;
        while (true) {
            if (current < len) {
                synchronized (lock) {
                    // Reads available under the lock; the wait polls rather than being notified.
                    current = available;
                }
                if (current < len) {
                    Thread.sleep(20);
                }
            } else {
                break;
            }
        }
    }

    /**
     * Writes the whole given chunk to the buffer.  This call sleeps until at least as many bytes are free
     * in this buffer as the size of chunk.
     *
     * @param chunk the chunk to write to this buffer from.
     * @return the number of bytes read from chunk and written to this buffer.
     * @throws InterruptedException if any other thread called interrupted() on the current thread.
     */
    public final int fill(final Chunk chunk) throws InterruptedException {
        final int len = chunk.length();

        awaitFree(len);

        final int start = writePos;
        // The chunk crosses the end of the array, so it is copied in two pieces with the second at
        // index 0.
        if (len > buffer.length - start) {
            final int cnt1 = buffer.length - start;
            final int cnt2 = len - cnt1;
            chunk.copyInto(buffer, 0, start, cnt1);
            chunk.copyInto(buffer, cnt1, 0, cnt2);
            // The second piece started at index 0, so writePos is its length.
            writePos = cnt2;
        } else {
            chunk.copyInto(buffer, 0, start, len);
            writePos += len;
        }

        // Free and available are stale until this runs; the waits read them.
        updateIndices();

        return len;
    }

    /**
     * Drains at most toDrain bytes from this buffer and writes them to line. The amount is rounded down
     * to a multiple of 4 bytes. This call first waits until at least 4 bytes are available.
     * Calling from the consumer thread is intended.
     *
     * @param line    the line that receives the data coming from this buffer.
     * @param toDrain the number of bytes to feed to line.
     * @return the number of bytes that have really been fed to line.
     * @throws InterruptedException if any other thread called interrupted() on the current thread.
     */
    public final int drainTo(final SourceDataLine line, int toDrain) throws InterruptedException {
        awaitData(4);
        int cnt1;
        int cnt2;
        // Takes the smaller of available and toDrain.
        int toWrite = ((cnt1 = available) < toDrain) ? cnt1 : toDrain;
        // we can write frames only as wholes
        if (toWrite % 4 != 0) {
            // Rounds down to a multiple of 4; 10 becomes 8.
            toWrite -= toWrite % 4;
        }

        int written = 0;
        int start = readPos;

        if (toWrite > buffer.length - start) {
            cnt1 = buffer.length - start;
            cnt2 = toWrite - cnt1;

            // Wrapped data is gathered into a temporary array so the line gets one contiguous
            // write.
            byte[] b = new byte[toWrite];
            System.arraycopy(buffer, start, b, 0, cnt1);
            System.arraycopy(buffer, 0, b, cnt1, cnt2);
            written = line.write(b, 0, toWrite);

            if (written < cnt1) {
                // The line took less than the first piece, so readPos stays before the array end.
                readPos += written;
            } else {
                // The line reached the second piece; readPos is where its unwritten tail begins.
                readPos = cnt2 - (toWrite - written);
            }
        } else {
            written = line.write(buffer, start, toWrite);

            readPos += written;
            if (readPos >= buffer.length) {
                // Wraps readPos when the write ended exactly at the array end.
                readPos = 0;
            }
        }

        updateIndices();

        return written;
    }

    /**
     * Returns the capacity of this buffer.
     *
     * @return this buffer's capacity.
     */
    public final int capacity() {
        // One slot of the array is always left unused.
        return buffer.length - 1;
    }

    /**
     * Clears the buffer, i.e., all the data contained so far is dropped. The capacity is unchanged.
     */
    public final void clear() {
        readPos = writePos = 0;
        updateIndices();
    }
}
