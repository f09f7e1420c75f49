package app.signal;

/**
 * Synthesizer class
 */

public final class FrameSynthesizer {

    /**
     * Current position in the history buffer
     */
    public short offset;

    /**
     * buffer size
     */
    public int size;

    /**
     * Windowing history
     */
    public int history[];

    /**
     * Construct a FrameSynthesizer.
     */
    public static FrameSynthesizer create(int size) {
        return new FrameSynthesizer(size);
    }


    /**
     * Construct a FrameSynthesizer.
     */
    private FrameSynthesizer(int size) {
        offset = 0;
        this.size = size;
        // History holds 20 ints per unit of size; the inputs are stored twice, 320 apart.
        this.history = new int[2 * size * 10];
    }

    /**
     * Runs the windowed synthesis for nch channels, reading 32 input samples per channel
     * and writing one packed output row per channel, starting at row firstRow.
     * Only the first outputCount outputs of a row are kept; the rest are zero.
     */
    public final void synthesize(byte nch, int[] input, long[][] output,
                                 byte firstRow, int outputCount) {

        int[] a = new int[64];

        int[] s_lo1 = new int[32];
        int[] s_lo2 = new int[32];
        int[] s_hi1 = new int[32];
        int[] s_hi2 = new int[32];

        int n = 0;

        // subband synthesis on multiple channels
        for (int ch = 0; ch < nch; ch++) {
            // store the input samples twice, 320 entries apart
            for (int i = 32 - 1; i >= 0; i--) {
                // Stored at offset and offset+320, so the five 64-wide reads below never wrap.
                history[offset + i] = history[offset + i + 320] = input[n++] >> 4;
            }

            for (int i = 64; --i >= 0; ) {
                // Each output sums five taps 64 apart; only even window entries are used.
                a[i] = FixedMath.mulShift31(history[offset + i], WindowTables.WINDOW_TABLE[2 * i]) +
                        FixedMath.mulShift31(history[offset + 64 + i], WindowTables.WINDOW_TABLE[2 * (64 + i)]) +
                        FixedMath.mulShift31(history[offset + 128 + i], WindowTables.WINDOW_TABLE[2 * (128 + i)]) +
                        FixedMath.mulShift31(history[offset + 192 + i], WindowTables.WINDOW_TABLE[2 * (192 + i)]) +
                        FixedMath.mulShift31(history[offset + 256 + i], WindowTables.WINDOW_TABLE[2 * (256 + i)]);
            }

            // update pointer into filterbank buffer
            offset -= 32;
            if (offset < 0) {
                // When offset drops below 0 it restarts at 288.
                offset = 640 - 352;
            }

            s_hi1[31] = a[1];
            s_lo1[0] = a[0];
            for (int i = 1; i < 31; ++i) {
                s_hi1[31 - i] = a[1 + i];
                s_lo1[i] = -a[64 - i];
            }
            // Ends of the two halves are filled outside the loop.
            s_hi1[0] = a[32];
            s_lo1[31] = -a[33];

            SubbandTransform.apply(s_lo1, s_hi1, s_lo2, s_hi2);

            for (int i = 0; i < 16; ++i) {
                // Outputs come in pairs; only indices below outputCount are written, the rest 0.
                if ((2 * i + 1) < outputCount) {
                    output[ch + firstRow][2 * i] = PackedComplex.pack(s_lo2[i], s_hi2[i]);
                    // Odd outputs use the mirrored, negated halves.
                    output[ch + firstRow][2 * i + 1] = PackedComplex.pack(-1 * s_hi2[(32 - 1) - i], -1 * s_lo2[(32 - 1) - i]);
                } else {   // outputs past outputCount are zeroed
                    if ((2 * i) < outputCount) {
                        output[ch + firstRow][2 * i] = PackedComplex.pack(s_lo2[i], s_hi2[i]);
                    } else {
                        output[ch + firstRow][2 * i] = 0;
                    }
                    output[ch + firstRow][2 * i + 1] = 0;
                }
            }
        }
    }

}
