package app.signal;

/**
 * A padding flag and four integer values.
 */

public final class FrameInfo {

    /**
     * Padded
     */
    public boolean padded;

    /**
     * Value
     */
    public int[] values;

    /**
     * Construct a FrameInfo.
     */
    private FrameInfo(boolean padded, int ml, int cl, int sld, int bl_256) {
        // fill in the info
        this.padded = padded;
        // Values are kept in argument order: ml, cl, sld, bl_256.
        values = new int[4];
        values[0] = ml;
        values[1] = cl;
        values[2] = sld;
        values[3] = bl_256;
    }

    /**
     * Create FrameInfo instance
     */
    public static FrameInfo of(boolean padded, int ml, int cl, int sld, int bl_256) {
        // Each call returns a new instance; nothing is cached.
        return new FrameInfo(padded, ml, cl, sld, bl_256);
    }

}
