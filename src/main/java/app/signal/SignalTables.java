/*
 * Filters blocks of integer spectral samples in place, window by window. applyCorrections walks
 * each window's filters from the top band downward and turns each filter's coefficient codes into
 * a polynomial with buildPolynomial. It caps the band range with tnsMaxBands and the state's
 * limits, then has propagateFilter run a recursive filter over that range, forward or backward.
 * All arithmetic uses the FixedMath fixed-point helpers.
 */
package app.signal;

public final class SignalTables
{
    /**
     * The four tables are indexed by a coefficient code from 0 to 15; the Low tables serve a bit
     * width of 3, the High tables any other width, and the sparse tables a nonzero coefCompress.
     */
    private static final int coeffTableLow[] = {
        0, 116469779, 209871291, 261705219, -264357318, -232471924, -172546985, -91810333, -116469779, -209871291, -261705219, -261705219, -264357318, -232471924, -172546985, -91810333
    };
    private static final int coeffTableHigh[] = {
        0, 55810870, 109182536, 157782402, 199486420, 232471924, 255297290, 266964938, -267290358, -258188105, -240293566, -214216118, -180843797, -141313058, -96970071, -49324886
    };
    private static final int sparseTableLow[] = {
        0, 116469779, -172546985, -91810333, 261705219, 209871291, -172546985, -91810333, -116469779, -209871291, -172546985, -91810333, -209871291, -116469779, -172546985, -91810333
    };
    private static final int sparseTableHigh[] = {
        0, 55810870, 109182536, 157782402, -180843797, -141313058, -96970071, -49324886, 266964938, 255297290, 232471924, 199486420, -180843797, -141313058, -96970071, -49324886
    };

    public SignalTables()
    {
    }

    public static void applyCorrections(EncoderState state, int samples[], Decoder decoder)
    {
        FrameParams tns = state.tns;
        int frequencyIndex = decoder.frequencyIndex;
        int frameLength = decoder.frameLength;
        int objectType = decoder.objectType;
        // Assumes each window's samples take frameLength / 8 consecutive slots.
        int windowLength = frameLength / 8;
        // Reused across filters; 21 slots fit order up to 20 plus the leading term, which is why
        // order is capped at 20 below.
        int coefficients[] = new int[21];
        // Without filter data the samples are left untouched.
        if(!state.tnsDataPresent)
            return;
        for(int window = 0; window < state.numWindows; window++)
        {
            // Filters are laid out from the top band down, so upper starts at the band count and
            // shrinks with each filter.
            int upper = state.numSwb;
            for(int filter = 0; filter < tns.filterCount[window]; filter++)
            {
                int order;
                int previousUpper = upper;
                // Clamped at zero, so each filter covers previousUpper down to upper and the
                // filters never go below zero.
                upper = Math.max(upper - tns.filterLength[window][filter], 0);
                // An order of 0 still consumes the filter's band length but filters nothing.
                if((order = Math.min(tns.filterOrder[window][filter], 20)) != 0)
                {
                    // A coefRes of 0 gives width 3 and selects the Low tables.
                    buildPolynomial(order, tns.coefRes[window] + 3, tns.coefCompress[window][filter], tns.coef[window][filter], coefficients);
                    // Start and end each pass the same three caps, so the length is never negative
                    // and at most equals the bound from swbOffset and swbOffsetMax.
                    int start = Math.min(upper, tnsMaxBands(frequencyIndex, objectType, state.windowSequence == 2));
                    start = Math.min(start, state.maxSfb);
                    start = Math.min(state.swbOffset[start], state.swbOffsetMax);
                    int end = Math.min(previousUpper, tnsMaxBands(frequencyIndex, objectType, state.windowSequence == 2));
                    end = Math.min(end, state.maxSfb);
                    end = Math.min(state.swbOffset[end], state.swbOffsetMax);
                    // For example, offsets of 40 at the start band and 96 at the end band give 56
                    // samples.
                    int length = end - start;
                    if(length > 0)
                    {
                        int step;
                        // True walks from high indices toward low ones.
                        if(tns.direction[window][filter])
                        {
                            // run backwards from the last sample of the range
                            step = -1;
                            start = end - 1;
                        } else
                        {
                            step = 1;
                        }
                        // The filter starts at the window's base offset plus start and walks
                        // length samples in the chosen direction.
                        propagateFilter(samples, window * windowLength + start, length, step, coefficients, order);
                    }
                }
            }

        }

    }

    /**
     * Runs an all-pole recursion in place: each output is the input minus coeffs[k] times the
     * output k steps earlier, for k from 1 to order, and the output also feeds later steps.
     */
    private static void propagateFilter(int data[], int pos, int count, int step, int coeffs[], int order)
    {
        // circular history buffer, stored twice so taps can be read without wrapping
        int history[] = new int[40];
        int head = 0;
        for(int n = 0; n < count; n++)
        {
            int value = data[pos];
            for(int tap = 0; tap < order; tap++)
                value -= FixedMath.mulShift28(history[head + tap], coeffs[tap + 1]);

            // Stepping head down and writing at head and head+order keeps history[head] to
            // history[head+order-1] a newest-first run; with order 2, head goes 0, 1, 0, so the
            // next pass reads the newest value at head and the one before it at head+1. The 40
            // slots cover order up to 20.
            if(--head < 0)
                head = order - 1;
            history[head + order] = value;
            history[head] = value;
            data[pos] = value;
            pos += step;
        }

    }

    /**
     * Looks up one reflection value per code, then builds polynomial coefficients stage by stage;
     * result[0] is 1.0 and result[1] to result[order] are filled, while higher slots keep earlier
     * filters' values, which propagateFilter never reads.
     */
    private static void buildPolynomial(int order, int coefBits, int coefCompress, int coef[], int result[])
    {
        int reflection[] = new int[21];
        int scratch[] = new int[21];
        for(int i = 0; i < order; i++)
            if(coefCompress == 0)
            {
                if(coefBits == 3)
                    reflection[i] = coeffTableLow[coef[i]];
                else
                    reflection[i] = coeffTableHigh[coef[i]];
            } else
            if(coefBits == 3)
                reflection[i] = sparseTableLow[coef[i]];
            else
                reflection[i] = sparseTableHigh[coef[i]];

        result[0] = FixedMath.toFixed28(1.0D);
        for(int stage = 1; stage <= order; stage++)
        {
            // New values go to scratch because each one reads result[stage - k], which writing in
            // place would already have changed; at stage 3, k=1 reads result[2] before k=2 would
            // overwrite it.
            for(int k = 1; k < stage; k++)
                scratch[k] = result[k] + FixedMath.mulShift28(reflection[stage - 1], result[stage - k]);

            for(int k = 1; k < stage; k++)
                result[k] = scratch[k];

            result[stage] = reflection[stage - 1];
        }

    }

    private static int tnsMaxBands(int frequencyIndex, int objectType, boolean shortWindow)
    {
        // Rows follow frequencyIndex; columns are chosen below.
        int table[][] = {
            {
                31, 9, 28, 7
            }, {
                31, 9, 28, 7
            }, {
                34, 10, 27, 7
            }, {
                40, 14, 26, 6
            }, {
                42, 14, 26, 6
            }, {
                51, 14, 26, 6
            }, {
                46, 14, 29, 7
            }, {
                46, 14, 29, 7
            }, {
                42, 14, 23, 8
            }, {
                42, 14, 23, 8
            }, {
                42, 14, 23, 8
            }, {
                39, 14, 19, 7
            }, {
                39, 14, 19, 7
            }, {
                0, 0, 0, 0
            }, {
                0, 0, 0, 0
            }, {
                0, 0, 0, 0
            }
        };
        // Column 0 is the default, +1 for a short window, +2 for object type 3; for example a short
        // window with object type 3 selects column 3.
        int column = 0;
        if(shortWindow)
            column++;
        if(objectType == 3)
            column += 2;
        // The index must be within 0..15; 13 to 15 give 0, which makes the computed range empty.
        return table[frequencyIndex][column];
    }
}
