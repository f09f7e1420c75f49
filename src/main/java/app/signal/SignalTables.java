package app.signal;

public final class SignalTables
{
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
        FrameParams protectionInfo = state.frameParams;
        int granule = decoder.granule;
        int frameSize = decoder.frameSize;
        int layerIndex = decoder.layerIndex;
        // Assumes each channel's samples take frameSize / 8 consecutive slots.
        int channelStride = frameSize / 8;
        int coefficients[] = new int[21];
        if(!state.original)
            return;
        for(int channel = 0; channel < state.sampleRate; channel++)
        {
            int upper = state.layer;
            for(int window = 0; window < protectionInfo.widths[channel]; window++)
            {
                int order;
                int previousUpper = upper;
                // Clamped at zero, so each window covers previousUpper down to upper and the
                // windows never go below zero.
                upper = Math.max(upper - protectionInfo.scaleIndex[channel][window], 0);
                // Order is capped at 20 so it fits the 21-entry coefficient arrays and the
                // 40-entry history buffer.
                if((order = Math.min(protectionInfo.gains[channel][window], 20)) != 0)
                {
                    buildPolynomial(order, protectionInfo.offsets[channel] + 3, protectionInfo.indices[channel][window], protectionInfo.samples[channel][window], coefficients);
                    // Start and end each pass the same three caps, so the length is never negative
                    // and at most equals the bound from sfbWidths and bitCount.
                    int start = Math.min(upper, lookupParameter(granule, layerIndex, state.mode == 2));
                    start = Math.min(start, state.version);
                    start = Math.min(state.sfbWidths[start], state.bitCount);
                    int end = Math.min(previousUpper, lookupParameter(granule, layerIndex, state.mode == 2));
                    end = Math.min(end, state.version);
                    end = Math.min(state.sfbWidths[end], state.bitCount);
                    int length = end - start;
                    if(length > 0)
                    {
                        int step;
                        if(protectionInfo.flags[channel][window])
                        {
                            // run backwards from the last sample of the range
                            step = -1;
                            // When running backwards the last sample is end - 1, because end is
                            // exclusive.
                            start = end - 1;
                        } else
                        {
                            step = 1;
                        }
                        // The filter starts at the channel's base offset plus start and walks
                        // length samples in the chosen direction.
                        propagateFilter(samples, channel * channelStride + start, length, step, coefficients, order);
                    }
                }
            }

        }

    }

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

            if(--head < 0)
                head = order - 1;
            // Writing the value at both head and head + order lets the tap loop read order
            // consecutive entries from head without wrapping.
            history[head + order] = value;
            history[head] = value;
            data[pos] = value;
            pos += step;
        }

    }

    private static void buildPolynomial(int order, int mode, int tableSelect, int indices[], int result[])
    {
        int reflection[] = new int[21];
        int scratch[] = new int[21];
        // Every index must be within 0..15, because each table has 16 entries.
        for(int i = 0; i < order; i++)
            if(tableSelect == 0)
            {
                if(mode == 3)
                    reflection[i] = coeffTableLow[indices[i]];
                else
                    reflection[i] = coeffTableHigh[indices[i]];
            } else
            if(mode == 3)
                reflection[i] = sparseTableLow[indices[i]];
            else
                reflection[i] = sparseTableHigh[indices[i]];

        // Leading coefficient is 1.0 in the same fixed-point scale that mulShift28 uses.
        result[0] = FixedMath.toFixed28(1.0D);
        for(int stage = 1; stage <= order; stage++)
        {
            // Each stage computes new coefficients in scratch first, because result[k] and
            // result[stage - k] must both be read from the previous stage.
            for(int k = 1; k < stage; k++)
                scratch[k] = result[k] + FixedMath.mulShift28(reflection[stage - 1], result[stage - k]);

            for(int k = 1; k < stage; k++)
                result[k] = scratch[k];

            // The newest coefficient of each stage equals that stage's reflection value.
            result[stage] = reflection[stage - 1];
        }

    }

    private static int lookupParameter(int row, int mode, boolean flag)
    {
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
        // Column 0 is the default, +1 when flag is set, +2 when mode is 3; for example flag with
        // mode 3 selects column 3.
        int column = 0;
        if(flag)
            column++;
        if(mode == 3)
            column += 2;
        // Row must be within 0..15; rows 13 to 15 give 0, which makes the computed range empty.
        return table[row][column];
    }
}
