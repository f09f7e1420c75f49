/*
 * Splits each column of a subband signal, whose values have real and imaginary parts read through
 * PackedComplex, into several finer bands with 13-tap fixed-point filters, and sums bands back
 * into one column per group. analyzeFrame handles one group at a time: it puts the 12 samples kept
 * from the previous call ahead of frameLength new samples in workBuffer, saves the newest 12 back
 * into history, runs the transform for that group's band count into scratch and copies those bands
 * into consecutive result columns. Because history carries over between calls, frames of one
 * signal must go through the same instance in order. sumBands adds each group's bands back into a
 * single column.
 */
package app.signal;

/**
 * Fixed-point filter bank that splits subband signals into finer bands, or adds them back.
 */
public final class LappedTransform
{
    /**
     * Samples per group per frame; must be at least 12, since analyzeFrame copies 12 values into
     * and out of history rows of this length.
     */
    public int frameLength;
    
    public int[] shortBands = { 8, 2, 2 }; // bands in each group of the short split
    public int[] longBands = { 12, 8, 4, 4, 4 }; // bands in each group of the long split

    /**
     * One row per group, five at most, holding the newest 12 work samples of the previous frame
     * for that group.
     */
    public long[][] history;
    /**
     * Laid out as 12 carried-over samples followed by frameLength new ones; output i of a
     * transform reads entries i to i+12.
     */
    public long[] workBuffer;
    /**
     * Transform output, one row per sample and one column per band, 12 being the most any group
     * uses; overwritten for each group.
     */
    public long[][] scratch;


    public static LappedTransform create(byte frameLength)
    {   
        return new LappedTransform(frameLength);
    }

    /**
     * frameLength comes from a byte, so it is at most 127, and a negative value makes the history
     * allocation throw NegativeArraySizeException.
     */
    private LappedTransform(byte frameLength)
    {   
        this.frameLength = frameLength;
        
        workBuffer = new long[this.frameLength + 12];
        for(int i = 0; i < this.frameLength + 12; ++i)
            workBuffer[i] = 0;
        
        history = new long[5][this.frameLength];
        for(int i = 0; i < 5; ++i)
            for(int j = 0; j < this.frameLength; ++j)
                history[i][j] = 0;
                
        scratch = new long[this.frameLength][12];
        for(int i = 0; i < this.frameLength; ++i)
            for(int j = 0; j < 12; ++j)
                scratch[i][j] = 0;
    }

    
    /**
     * @param longSplit  true for the 5-group long split, false for the 3-group short split
     */
    public void analyzeFrame(long[][] audio, long[][] result, boolean longSplit, byte block)
    {
        // Next free result column; it advances by each group's band count, so the long split fills
        // 12+8+4+4+4 = 32 columns and the short split 8+2+2 = 12.
        int inbase = 0;

        int groups = longSplit ? 5 : 3;
        int[] bands = longSplit ? longBands : shortBands;

        for(int i = 0; i < groups; ++i) {
            // The first 12 entries come from the previous frame, zeros on the first call, giving
            // each output the 12 older samples its window needs.
            System.arraycopy(history[i], 0, workBuffer, 0, 12);
            for(int j = 0; j < frameLength; ++j) {
                // Reads audio from row 6 onward, so audio needs at least frameLength + 6 rows and
                // a column for every group.
                workBuffer[12 + j] = PackedComplex.pack(PackedComplex.real(audio[6 + j][i]), PackedComplex
                        .imag(audio[6 + j][i]));
            }
            // Saves entries frameLength to frameLength+11, the newest 12 samples, so the next call
            // on this group continues the stream.
            System.arraycopy(workBuffer, frameLength, history[i], 0, 12);

            //fixed point version
            switch(bands[i]) {
            case 2:
                radix2Transform(frameLength, sineTableB, workBuffer, scratch);
                break;
            case 4:
                radix4Transform(frameLength, cosTableC, workBuffer, scratch);
                break;
            case 8:
                radix8Transform(frameLength, longSplit ? cosTableB : sineTableA, workBuffer, scratch);
                break;
            case 12:
                radix12Transform(frameLength, cosTableA, workBuffer, scratch);
                break;
            }

            // result needs frameLength rows; columns inbase to inbase+bands[i]-1 receive this
            // group's bands in order.
            for(int j = 0; j < frameLength; ++j) {
                for(int k = 0; k < bands[i]; ++k) {
                    result[j][inbase + k] = PackedComplex.pack(PackedComplex.real(scratch[j][k]), PackedComplex
                            .imag(scratch[j][k]));
                }
            }

            inbase += bands[i];
        }

        // the short split adds bands 4 and 5 into bands 3 and 2
        if(longSplit == false) {
            // Applied to the first block rows only. Columns 2 to 5 all lie in the first group's 8
            // bands, so zeroing 4 and 5 after the merge leaves that group's sumBands total
            // unchanged.
            for(int j = 0; j < block; ++j) {
                result[j][3] = PackedComplex.pack(PackedComplex.real(result[j][3]) + PackedComplex.real(result[j][4]),
                        PackedComplex.imag(result[j][3]) + PackedComplex.imag(result[j][4]));
                result[j][4] = 0L;
                result[j][2] = PackedComplex.pack(PackedComplex.real(result[j][2]) + PackedComplex.real(result[j][5]),
                        PackedComplex.imag(result[j][2]) + PackedComplex.imag(result[j][5]));
                result[j][5] = 0L;
            }
        }
    }

    /**
     * Two-band filter: for each output i it weights six mirrored input pairs (n and 12-n around
     * the centre i+6) and the centre sample by table, then band 0 takes the sum of these terms and
     * band 1 the sum with odd taps negated.
     */
    private static void radix2Transform(int frameLength, int[] table, long[] in, long[][] out) {
        for(int i = 0; i < frameLength; ++i) {
            int tmp0real = FixedMath.mulShift31(table[0], PackedComplex.real(in[0 + i])
                    + PackedComplex.real(in[0 + 12 + i]));
            int tmp1real = FixedMath.mulShift31(table[1], PackedComplex.real(in[1 + i])
                    + PackedComplex.real(in[1 + 10 + i]));
            int tmp2real = FixedMath.mulShift31(table[2], PackedComplex.real(in[2 + i])
                    + PackedComplex.real(in[2 + 8 + i]));
            int tmp3real = FixedMath.mulShift31(table[3], PackedComplex.real(in[3 + i])
                    + PackedComplex.real(in[3 + 6 + i]));
            int tmp4real = FixedMath.mulShift31(table[4], PackedComplex.real(in[4 + i])
                    + PackedComplex.real(in[4 + 4 + i]));
            int tmp5real = FixedMath.mulShift31(table[5], PackedComplex.real(in[5 + i])
                    + PackedComplex.real(in[5 + 2 + i]));
            // With only the centre sample nonzero, real part 1000, tmp6real =
            // mulShift31(1073741824, 1000) = 500 and both bands get real part 500.
            int tmp6real = FixedMath.mulShift31(table[6], PackedComplex.real(in[6 + i]));

            int tmp0imag = FixedMath.mulShift31(table[0], PackedComplex.imag(in[0 + i])
                    + PackedComplex.imag(in[0 + 12 + i]));
            int tmp1imag = FixedMath.mulShift31(table[1], PackedComplex.imag(in[1 + i])
                    + PackedComplex.imag(in[1 + 10 + i]));
            int tmp2imag = FixedMath.mulShift31(table[2], PackedComplex.imag(in[2 + i])
                    + PackedComplex.imag(in[2 + 8 + i]));
            int tmp3imag = FixedMath.mulShift31(table[3], PackedComplex.imag(in[3 + i])
                    + PackedComplex.imag(in[3 + 6 + i]));
            int tmp4imag = FixedMath.mulShift31(table[4], PackedComplex.imag(in[4 + i])
                    + PackedComplex.imag(in[4 + 4 + i]));
            int tmp5imag = FixedMath.mulShift31(table[5], PackedComplex.imag(in[5 + i])
                    + PackedComplex.imag(in[5 + 2 + i]));
            int tmp6imag = FixedMath.mulShift31(table[6], PackedComplex.imag(in[6 + i]));

            out[i][0] = PackedComplex.pack(tmp0real + tmp1real + tmp2real + tmp3real + tmp4real + tmp5real + tmp6real,
                    tmp0imag + tmp1imag + tmp2imag + tmp3imag + tmp4imag + tmp5imag + tmp6imag);

            out[i][1] = PackedComplex.pack(tmp0real - tmp1real + tmp2real - tmp3real + tmp4real - tmp5real + tmp6real,
                    tmp0imag - tmp1imag + tmp2imag - tmp3imag + tmp4imag - tmp5imag + tmp6imag);
        }
    }

    /**
     * Four-band filter that forms sums of mirrored pairs (tmp3) and differences of mirrored pairs
     * (tmp9) separately. Differences of imaginary parts feed the real outputs and differences of
     * real parts feed the imaginary outputs, which rotates them a quarter turn without a multiply.
     * The two-element arrays are allocated once and overwritten for every sample.
     */
    private static void radix4Transform(int frameLength, int[] table, long[] in, long[][] out) {
        int[] tmp3real = { 0, 0 }, tmp3imag = { 0, 0 }, tmp9real = { 0, 0 }, tmp9imag = { 0, 0 };

        for(int k = 0; k < frameLength; ++k) {

            // Index 0 of each array holds the even taps and index 1 the odd taps, the latter
            // weighted by ±0.7071; table[0] and table[4] appear only in differences, table[2] and
            // table[6] only in sums.
            tmp3real[0] = -FixedMath.mulShift31(table[2], PackedComplex.real(in[k + 2]) + PackedComplex.real(in[k + 10]))
                    + FixedMath.mulShift31(table[6], PackedComplex.real(in[k + 6]));
            tmp3real[1] = FixedMath.mulShift31(FixedMath.toFixed31(-0.70710678118655), FixedMath.mulShift31(table[1],
                    PackedComplex.real(in[k + 1]) + PackedComplex.real(in[k + 11]))
                    + FixedMath.mulShift31(table[3], PackedComplex.real(in[k + 3]) + PackedComplex.real(in[k + 9]))
                    - FixedMath.mulShift31(table[5], PackedComplex.real(in[k + 5]) + PackedComplex.real(in[k + 7])));


            tmp9real[0] = FixedMath.mulShift31(table[0], PackedComplex.imag(in[k + 0]) - PackedComplex.imag(in[k + 12]))
                    - FixedMath.mulShift31(table[4], PackedComplex.imag(in[k + 4]) - PackedComplex.imag(in[k + 8]));
            tmp9real[1] = FixedMath.mulShift31(FixedMath.toFixed31(0.70710678118655), FixedMath.mulShift31(table[1],
                    PackedComplex.imag(in[k + 1]) - PackedComplex.imag(in[k + 11]))
                    - FixedMath.mulShift31(table[3], PackedComplex.imag(in[k + 3]) - PackedComplex.imag(in[k + 9]))
                    - FixedMath.mulShift31(table[5], PackedComplex.imag(in[k + 5]) - PackedComplex.imag(in[k + 7])));


            tmp9imag[0] = FixedMath.mulShift31(table[0], PackedComplex.real(in[k + 0]) - PackedComplex.real(in[k + 12]))
                    - FixedMath.mulShift31(table[4], PackedComplex.real(in[k + 4]) - PackedComplex.real(in[k + 8]));
            tmp9imag[1] = FixedMath.mulShift31(FixedMath.toFixed31(0.70710678118655), FixedMath.mulShift31(table[1],
                    PackedComplex.real(in[k + 1]) - PackedComplex.real(in[k + 11]))
                    - FixedMath.mulShift31(table[3], PackedComplex.real(in[k + 3]) - PackedComplex.real(in[k + 9]))
                    - FixedMath.mulShift31(table[5], PackedComplex.real(in[k + 5]) - PackedComplex.real(in[k + 7])));

            tmp3imag[0] = -FixedMath.mulShift31(table[2], PackedComplex.imag(in[k + 2]) + PackedComplex.imag(in[k + 10]))
                    + FixedMath.mulShift31(table[6], PackedComplex.imag(in[k + 6]));
            tmp3imag[1] = FixedMath.mulShift31(FixedMath.toFixed31(-0.70710678118655), FixedMath.mulShift31(table[1],
                    PackedComplex.imag(in[k + 1]) + PackedComplex.imag(in[k + 11]))
                    + FixedMath.mulShift31(table[3], PackedComplex.imag(in[k + 3]) + PackedComplex.imag(in[k + 9]))
                    - FixedMath.mulShift31(table[5], PackedComplex.imag(in[k + 5]) + PackedComplex.imag(in[k + 7])));

            // The bands differ only in the signs of the odd-tap and difference parts, so a
            // constant input, where every difference is zero, gives bands 0 and 3 equal values and
            // bands 1 and 2 equal values.
            out[k][0] = PackedComplex.pack(tmp3real[0] + tmp3real[1] + tmp9real[0] + tmp9real[1], -tmp9imag[0]
                    - tmp9imag[1]
                    + tmp3imag[0]
                    + tmp3imag[1]);

            out[k][1] = PackedComplex.pack(tmp3real[0] - tmp3real[1] - tmp9real[0] + tmp9real[1], tmp9imag[0]
                    - tmp9imag[1]
                    + tmp3imag[0]
                    - tmp3imag[1]);

            out[k][2] = PackedComplex.pack(tmp3real[0] - tmp3real[1] + tmp9real[0] - tmp9real[1], -tmp9imag[0]
                    + tmp9imag[1]
                    + tmp3imag[0]
                    - tmp3imag[1]);

            out[k][3] = PackedComplex.pack(tmp3real[0] + tmp3real[1] - tmp9real[0] - tmp9real[1], tmp9imag[0]
                    + tmp9imag[1]
                    + tmp3imag[0]
                    + tmp3imag[1]);
        }
    }

    
    // for fixed point
    private static final int[] sineTableA = new int[] { 16022009, 48756919, 97643202, 156038608, 212281090, 253268006,
            268435456 };
    /**
     * Each table holds seven weights applied through mulShift31: index n weights the input pair n
     * and 12-n, and index 6 the centre sample alone.
     */
    private static final int[] sineTableB = new int[] { 0, 40791184, 0, -156618971, 0, 657057638, 1073741824 };

    private static final int[] cosTableA = new int[] { 87642672, 81879493, 110486061, 137435327, 159521824, 173953646,
            178956971, };
    private static final int[] cosTableB = new int[] { 33622627, 80588971, 116348331, 180754646, 221348530, 262475163,
            268435456 };
    private static final int[] cosTableC = new int[] { -126877868, -104614631, 0, 167046824, 354040673, 499931115,
            536870912 };

    /**
     * Eight-band filter: mirrored-pair sums of real parts and differences of imaginary parts are
     * combined as tmp1real[k] minus or plus tmp1imag[3-k] into two 4-point butterflies that yield
     * the odd and even bands; the imaginary outputs repeat this with real and imaginary roles
     * swapped.
     */
    private void radix8Transform(int frameLength, int[] table, long[] in, long[][] out) {
        int[] tmp1real = new int[] { 0, 0, 0, 0 };
        int[] tmp1imag = new int[] { 0, 0, 0, 0 };
        int[] tmp2real = new int[] { 0, 0, 0, 0 };
        int[] tmp2imag = new int[] { 0, 0, 0, 0 };
        int[] tmpB = new int[] { 0, 0, 0, 0 };

        int[] out1r = new int[8], out1i = new int[8];

        for(int i = 0; i < frameLength; ++i) {

            // tmp1real slots: 0 is the centre, 1 the pair 5/7, 2 the pairs 0/12 and 4/8, 3 the
            // pairs 1/11 and 3/9. tmp1imag slots: 0 pair 5/7, 1 pairs 0/12 and 4/8, 2 pairs 1/11
            // and 3/9, 3 pair 2/10, each taken as later minus earlier sample.
            tmp1real[0] = FixedMath.mulShift31(table[6], PackedComplex.real(in[6 + i]));

            tmp1real[1] = FixedMath.mulShift31(table[5], PackedComplex.real(in[5 + i])
                    + PackedComplex.real(in[5 + 2 + i]));

            tmp1real[2] = -FixedMath.mulShift31(table[0], PackedComplex.real(in[0 + i])
                    + PackedComplex.real(in[0 + 12 + i]))
                    + FixedMath.mulShift31(table[4], PackedComplex.real(in[4 + i]) + PackedComplex.real(in[4 + 4 + i]));

            tmp1real[3] = -FixedMath.mulShift31(table[1], PackedComplex.real(in[1 + i])
                    + PackedComplex.real(in[1 + 10 + i]))
                    + FixedMath.mulShift31(table[3], PackedComplex.real(in[3 + i]) + PackedComplex.real(in[3 + 6 + i]));

            tmp1imag[0] = FixedMath.mulShift31(table[5], PackedComplex.imag(in[5 + 2 + i]) - PackedComplex.imag(
                    in[5 + i]));

            tmp1imag[1] = FixedMath.mulShift31(table[0], PackedComplex.imag(in[0 + 12 + i]) - PackedComplex
                    .imag(in[0 + i]))
                    + FixedMath.mulShift31(table[4], PackedComplex.imag(in[4 + 4 + i]) - PackedComplex
                            .imag(in[4 + i]));

            tmp1imag[2] = FixedMath.mulShift31(table[1], PackedComplex.imag(in[1 + 10 + i]) - PackedComplex
                    .imag(in[1 + i]))
                    + FixedMath.mulShift31(table[3], PackedComplex.imag(in[3 + 6 + i]) - PackedComplex.imag(in[3 + i]));

            tmp1imag[3] = FixedMath.mulShift31(table[2], PackedComplex.imag(in[2 + 8 + i]) - PackedComplex
                    .imag(in[2 + i]));

            for(int k = 0; k < 4; ++k) {
                tmpB[k] = tmp1real[k] - tmp1imag[3 - k];
            }

            // butterfly4 reads all four inputs into locals before writing, so passing tmpB as both
            // arguments works.
            butterfly4(tmpB, tmpB);
            // Butterfly outputs 0, 1, 2, 3 go to bands 7, 1, 5, 3 here and to bands 0, 6, 2, 4 in
            // the second pass.
            out1r[7] = tmpB[0];
            out1r[5] = tmpB[2];
            out1r[3] = tmpB[3];
            out1r[1] = tmpB[1];

            for(int k = 0; k < 4; ++k) {
                tmpB[k] = tmp1real[k] + tmp1imag[3 - k];
            }

            butterfly4(tmpB, tmpB);
            out1r[6] = tmpB[1];
            out1r[4] = tmpB[3];
            out1r[2] = tmpB[2];
            out1r[0] = tmpB[0];

            tmp2real[0] = FixedMath.mulShift31(table[6], PackedComplex.imag(in[6 + i]));
            tmp2real[1] = FixedMath.mulShift31(table[5], PackedComplex.imag(in[5 + i])
                    + PackedComplex.imag(in[5 + 2 + i]));
            tmp2real[2] = -FixedMath.mulShift31(table[0], PackedComplex.imag(in[0 + i])
                    + PackedComplex.imag(in[0 + 12 + i]))
                    + FixedMath.mulShift31(table[4], PackedComplex.imag(in[4 + i]) + PackedComplex.imag(in[4 + 4 + i]));

            tmp2real[3] = -FixedMath.mulShift31(table[1], PackedComplex.imag(in[1 + i])
                    + PackedComplex.imag(in[1 + 10 + i]))
                    + FixedMath.mulShift31(table[3], PackedComplex.imag(in[3 + i]) + PackedComplex.imag(in[3 + 6 + i]));

            tmp2imag[0] = FixedMath.mulShift31(table[5], PackedComplex.real(in[5 + 2 + i]) - PackedComplex.real(
                    in[5 + i]));

            tmp2imag[1] = FixedMath.mulShift31(table[0], PackedComplex.real(in[0 + 12 + i]) - PackedComplex
                    .real(in[0 + i]))
                    + FixedMath.mulShift31(table[4], PackedComplex.real(in[4 + 4 + i]) - PackedComplex.real(in[4 + i]));

            tmp2imag[2] = FixedMath.mulShift31(table[1], PackedComplex.real(in[1 + 10 + i]) - PackedComplex
                    .real(in[1 + i]))
                    + FixedMath.mulShift31(table[3], PackedComplex.real(in[3 + 6 + i]) - PackedComplex
                            .real(in[3 + i]));

            tmp2imag[3] = FixedMath.mulShift31(table[2], PackedComplex.real(in[2 + 8 + i]) - PackedComplex
                    .real(in[2 + i]));

            // Signs swap relative to the real half: here the sum feeds the odd bands and the
            // difference the even bands.
            for(int k = 0; k < 4; ++k) {
                tmpB[k] = tmp2real[k] + tmp2imag[3 - k];
            }

            butterfly4(tmpB, tmpB);
            out1i[7] = tmpB[0];
            out1i[5] = tmpB[2];
            out1i[3] = tmpB[3];
            out1i[1] = tmpB[1];

            for(int k = 0; k < 4; ++k) {
                tmpB[k] = tmp2real[k] - tmp2imag[3 - k];
            }

            butterfly4(tmpB, tmpB);
            out1i[6] = tmpB[1];
            out1i[4] = tmpB[3];
            out1i[2] = tmpB[2];
            out1i[0] = tmpB[0];

            out[i][0] = PackedComplex.pack(out1r[0], out1i[0]);
            out[i][1] = PackedComplex.pack(out1r[1], out1i[1]);
            out[i][2] = PackedComplex.pack(out1r[2], out1i[2]);
            out[i][3] = PackedComplex.pack(out1r[3], out1i[3]);
            out[i][4] = PackedComplex.pack(out1r[4], out1i[4]);
            out[i][5] = PackedComplex.pack(out1r[5], out1i[5]);
            out[i][6] = PackedComplex.pack(out1r[6], out1i[6]);
            out[i][7] = PackedComplex.pack(out1r[7], out1i[7]);

        }
    }

    /**
     * 4-point butterfly on Q31-weighted values. The constant 1.3065629648763766 exceeds 1 and
     * cannot be held in Q31, so that one product uses Q28 with mulShift28. With in = {x, 0, 0, 0}
     * every output equals x.
     */
    private static void butterfly4(int[] out, int[] in) {
        int temp = FixedMath.mulShift31(in[2], FixedMath.toFixed31(0.7071067811865476));

        int r0 = in[0] - temp;
        int r1 = in[0] + temp;
        int r2 = in[1] + in[3];
        int r3 = FixedMath.mulShift28(in[1], FixedMath.toFixed28(1.3065629648763766));
        int r4 = FixedMath.mulShift31(r2, FixedMath.toFixed31(-0.9238795325112866));
        int r5 = FixedMath.mulShift31(in[3], FixedMath.toFixed31(-0.5411961001461967));

        int r6 = r3 + r4;
        int r7 = r5 - r4;

        out[3] = r1 - r7;
        out[0] = r1 + r7;
        out[2] = r0 - r6;
        out[1] = r0 + r6;
    }


    /**
     * Twelve-band filter: for each sample it forms weighted mirrored-pair sums (tmpA, centre tap
     * in slot 0 and pair k in slot 6-k) and differences (tmpB, pair k in slot k), runs a 6-point
     * butterfly on each part and combines sum and difference results into band pairs from both
     * ends.
     */
    private void radix12Transform(int frameLength, int[] table, long[] in, long[][] out) {
        int[] tmpAreal = new int[6];
        int[] tmpAimag = new int[6];
        int[] tmpBreal = new int[6];
        int[] tmpBimag = new int[6];

        int[] out1r = new int[6];
        int[] out1i = new int[6];
        int[] out2r = new int[6];
        int[] out2i = new int[6];

        for(int i = 0; i < frameLength; ++i) {
            for(int k = 0; k < 6; ++k) {
                if(k == 0) {
                    tmpAreal[0] = FixedMath.mulShift31(PackedComplex.real(in[0 + 6 + i]), table[6]);
                    tmpAimag[0] = FixedMath.mulShift31(PackedComplex.imag(in[0 + 6 + i]), table[6]);
                } else {
                    tmpAreal[6 - k] = FixedMath.mulShift31(PackedComplex.real(in[k + i]) + PackedComplex
                            .real(in[12 - k + i]), table[k]);
                    tmpAimag[6 - k] = FixedMath.mulShift31(PackedComplex.imag(in[k + i]) + PackedComplex
                            .imag(in[12 - k + i]), table[k]);
                }

                // tmpB[0] uses the outermost pair in[i] and in[12+i] with table[0], a weight the
                // sums never use.
                tmpBreal[k] = FixedMath.mulShift31(PackedComplex.real(in[k + i]) - PackedComplex.real(in[12 - k + i]),
                        table[k]);
                tmpBimag[k] = FixedMath.mulShift31(PackedComplex.imag(in[k + i]) - PackedComplex.imag(in[12 - k + i]),
                        table[k]);
            }

            butterfly6(out1r, tmpAreal);
            butterfly6(out1i, tmpAimag);
            // Difference results cross parts: imaginary differences feed out2r and real ones feed
            // out2i.
            butterfly6(out2r, tmpBimag);
            butterfly6(out2i, tmpBreal);

            // k = 0, 2, 4 writes columns {0,1,10,11}, {2,3,8,9} and {4,5,6,7}, so each of the 12
            // bands is written exactly once; mirrored bands share out1 and differ only in the sign
            // of out2.
            for(int k = 0; k < 6; k += 2) {
                out[i][k] = PackedComplex.pack(out1r[k] - out2r[k], out1i[k] + out2i[k]);
                out[i][k + 1] = PackedComplex.pack(out1r[k + 1] + out2r[k + 1], out1i[k + 1] - out2i[k + 1]);
                out[i][11 - 1 - k] = PackedComplex.pack(out1r[k + 1] - out2r[k + 1], out1i[k + 1] + out2i[k + 1]);
                out[i][11 - k] = PackedComplex.pack(out1r[k] + out2r[k], out1i[k] - out2i[k]);
            }

        }
    }

    /**
     * 6-point butterfly called by radix12Transform with separate in and out arrays; every constant
     * is below 1 and applied as a Q31 factor. With in = {x, 0, 0, 0, 0, 0} every output equals x.
     */
    private static void butterfly6(int[] out, int[] in) {
        int r0;
        int r1;
        int r2;
        int r3;
        int r4;
        int r5;
        int r6;
        int r7;

        {
            int temp = FixedMath.mulShift31(in[3], FixedMath.toFixed31(0.70710678118655));
            r0 = in[0] + temp;
            r1 = in[0] - temp;
        }

        {
            int temp = in[1] - in[5];
            r5 = FixedMath.mulShift31(temp, FixedMath.toFixed31(0.70710678118655));
        }

        {
            int temp = FixedMath.mulShift31(in[2], FixedMath.toFixed31(0.86602540378444));
            r3 = temp + FixedMath.mulShift31(in[4], FixedMath.toFixed31(0.5));
            r2 = r3 - in[4];
        }

        {
            int temp = FixedMath.mulShift31(in[1], FixedMath.toFixed31(0.96592582628907)) + FixedMath
                    .mulShift31(in[5], FixedMath.toFixed31(0.25881904510252));
            r6 = temp - r5;
            r7 = temp;
        }

        out[0] = r0 + r7 + r3;
        out[1] = r1 + r5 - in[4];
        out[2] = r6 + r1 - r2;
        out[3] = r0 - r6 - r2;

        out[4] = r0 - r5 - in[4];
        out[5] = r1 - r7 + r3;
    }


    /**
     * Collapses bands back to one column per group: for each group i and row j, column i of result
     * becomes the sum of that group's band columns of input, so long-split group 1 sums input
     * columns 12 to 19 into column 1.
     */
    public void sumBands(long[][] result, long[][] input, boolean longSplit)
    {
        int inbase = 0;

        int groups = longSplit ? 5 : 3;
        int[] bands = longSplit ? longBands : shortBands;

        for(int i = 0; i < groups; ++i) {
            for(int j = 0; j < frameLength; ++j) {
                // Cleared before accumulating so earlier contents do not leak in; for the same
                // reason result and input must be different arrays, or column 0 would be zeroed
                // before it is read.
                result[j][i] = 0L;
                for(int k = 0; k < bands[i]; ++k) {
                    result[j][i] = PackedComplex.pack(PackedComplex.real(result[j][i])
                            + PackedComplex.real(input[j][inbase + k]),
                            PackedComplex.imag(result[j][i]) + PackedComplex.imag(input[j][inbase + k]));
                }
            }

            inbase += bands[i];
        }
    }
}
