package app.signal;

/**
 * Applies gain to bands of samples.
 * <p/>
 * Each band is scaled by a power of two for every whole 24 gain steps,
 * and by a factor from the gain table for the remaining steps.
 */
public final class GainScaler {

    /**
     * Fractional gain factors 2^(n/24) for n = -23..23
     */
    private static final int GAIN_TABLE[] = {
            FixedMath.toFixed28(0.5146511183), FixedMath.toFixed28(0.5297315472),
            FixedMath.toFixed28(0.5452538663), FixedMath.toFixed28(0.5612310242),
            FixedMath.toFixed28(0.5776763484), FixedMath.toFixed28(0.5946035575),
            FixedMath.toFixed28(0.6120267717), FixedMath.toFixed28(0.6299605249),
            FixedMath.toFixed28(0.6484197773), FixedMath.toFixed28(0.6674199271),
            FixedMath.toFixed28(0.6869768237), FixedMath.toFixed28(0.7071067812),
            FixedMath.toFixed28(0.7278265914), FixedMath.toFixed28(0.7491535384),
            FixedMath.toFixed28(0.7711054127), FixedMath.toFixed28(0.7937005260),
            FixedMath.toFixed28(0.8169577266), FixedMath.toFixed28(0.8408964153),
            FixedMath.toFixed28(0.8655365610), FixedMath.toFixed28(0.8908987181),
            FixedMath.toFixed28(0.9170040432), FixedMath.toFixed28(0.9438743127),
            FixedMath.toFixed28(0.9715319412), FixedMath.toFixed28(1.0),
            FixedMath.toFixed28(1.0293022366), FixedMath.toFixed28(1.0594630944),
            FixedMath.toFixed28(1.0905077327), FixedMath.toFixed28(1.1224620483),
            FixedMath.toFixed28(1.1553526969), FixedMath.toFixed28(1.1892071150),
            FixedMath.toFixed28(1.2240535433), FixedMath.toFixed28(1.2599210499),
            FixedMath.toFixed28(1.2968395547), FixedMath.toFixed28(1.3348398542),
            FixedMath.toFixed28(1.3739536475), FixedMath.toFixed28(1.4142135624),
            FixedMath.toFixed28(1.4556531828), FixedMath.toFixed28(1.4983070769),
            FixedMath.toFixed28(1.5422108254), FixedMath.toFixed28(1.5874010520),
            FixedMath.toFixed28(1.6339154532), FixedMath.toFixed28(1.6817928305),
            FixedMath.toFixed28(1.7310731220), FixedMath.toFixed28(1.7817974363),
            FixedMath.toFixed28(1.8340080864), FixedMath.toFixed28(1.8877486254),
            FixedMath.toFixed28(1.9430638823),
    };

    /**
     * maximum number of bands
     */
    private static final int MAX_BANDS = 17;

    /**
     * Program reference level
     */
    public int progRefLevel;

    /**
     * Number of bands
     */
    public int bandCount;

    public boolean mixedBlocks;

    public boolean shortBlocks;

    /**
     * Last index of each band; a band ends at sample 4 * (value + 1)
     */
    public int bandTop[] = new int[MAX_BANDS];

    /**
     * Whether a band's gain is negated
     */
    public boolean[] dynamicRangeSign = new boolean[MAX_BANDS];

    /**
     * Per-band gain
     */
    public int dynamicRangeControl[] = new int[MAX_BANDS];

    public boolean[] flags = new boolean[2 * 32];

    public boolean[] windowFlags = new boolean[2 * 32];

    /**
     * Construct a GainScaler. The arguments are not used.
     */
    public GainScaler(int channels, int granules) {
        // A single band is assumed; applyGain later sets its end index.
        bandCount = 1;

        // Marks the first band as unset until applyGain assigns its last index.
        bandTop[0] = -1;
        // The first band starts with its gain negated.
        dynamicRangeSign[0] = true;
        dynamicRangeControl[0] = 0;
    }

    /**
     * Scales the samples of each band by that band's gain.
     * A single band always covers the first 1024 samples.
     */
    public final void applyGain(int spec[]) {
        int start = 0;

        if (bandCount == 1) {
            // 0xff makes the single band end at sample 4 * 256 = 1024.
            bandTop[0] = 0xff;
        }

        /*
         * apply the band gain
         */
        for (int band = 0; band < bandCount; band++) {
            // End index is exclusive; bandTop 3 gives end 16, so samples start..15.
            int end = 4 * (bandTop[band] + 1);

            int gain_exponent;
            int gain_fraction;
            if (dynamicRangeSign[band]) {
                // Java division truncates toward zero, so exponent and fraction share the sign;
                // -30 gives exponent -1 and fraction -6.
                gain_exponent = -1 * (dynamicRangeControl[band] - (4 * 20 - progRefLevel)) / 24;
                gain_fraction = -1 * (dynamicRangeControl[band] - (4 * 20 - progRefLevel)) % 24;
            } else {
                // With progRefLevel 80 the gain is just dynamicRangeControl[band]; 50 gives
                // exponent 2 and fraction 2.
                gain_exponent = (dynamicRangeControl[band] - (4 * 20 - progRefLevel)) / 24;
                gain_fraction = (dynamicRangeControl[band] - (4 * 20 - progRefLevel)) % 24;
            }

            // A right shift is used for negative exponents because a shift by a negative count
            // would use only its low bits.
            if (gain_exponent < 0) {
                for (int i = start; i < end; ++i) {
                    spec[i] = spec[i] >> -gain_exponent;

                    // fractional part of the gain
                    if (gain_fraction != 0) {
                        // Fraction is in -23..23, so adding 23 indexes the 47-entry table.
                        spec[i] = FixedMath.mulShift28(spec[i], GAIN_TABLE[gain_fraction + 23]);
                    }
                }
            } else {
                for (int i = start; i < end; ++i) {
                    spec[i] = spec[i] << gain_exponent;

                    // fractional part of the gain
                    if (gain_fraction != 0) {
                        spec[i] = FixedMath.mulShift28(spec[i], GAIN_TABLE[gain_fraction + 23]);
                    }
                }
            }

            // Bands are contiguous; each starts where the previous one ended.
            start = end;
        }
    }

}
