package app.signal;

/**
 * Integer sample buffer of 40 entries per unit of size.
 */

public final class SampleBuffer {

    /**
     * current index
     */
    public short index;

    /**
     * buffer size
     */
    public int size;

    /**
     * buffer contents
     */
    public int samples[];

    /**
     * Construct a SampleBuffer.
     */
    public static SampleBuffer create(int size) {
        return new SampleBuffer(size);
    }


    /**
     * Construct a SampleBuffer.
     */
    private SampleBuffer(int size) {
        index = 0;
        this.size = size;
        // Holds 40 ints per unit of size; size 2 gives 80 entries.
        samples = new int[2 * size * 20];
    }

}
