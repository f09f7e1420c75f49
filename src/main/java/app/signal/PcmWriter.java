/*
 * Turns decoded integer sample arrays into an interleaved little-endian byte buffer. writePcm
 * walks each output channel and sample and asks mixSample for a value based on the decoder's
 * channel map, mono upmix and downmix settings. It then rounds, clamps and packs that value
 * according to the format code. The two mixing constants are computed once when the class loads
 * and are used only by the downmix path. The caller supplies out, which must hold samples ×
 * channels × 2 bytes for format 1, or × 4 for formats 2 to 4; the same array is returned.
 */
package app.signal;

public class PcmWriter {
    private static final int downmixScale;
    private static final int sqrtHalf;
    
    static {
        ServiceLocator.forClass(PcmWriter.class);
        // Computed once at class load and shared by every mixSample call that downmixes.
        downmixScale = FixedMath.toFixed31(0.3203772410170407);
        sqrtHalf = FixedMath.toFixed31(0.7071067811865476);
    }
    
    /**
     * Sample i of channel ch lands at (i × channels + ch) × bytes per sample. For example, with 2
     * channels, sample 3 of channel 1 starts at byte 14 in format 1 and at byte 28 in the other
     * formats.
     */
    public static byte[] writePcm(Decoder decoder, int[][] data, byte[] out, byte channels, int samples, byte format) {
        int v;
        for (byte ch = 0; ch < channels; ch = (byte)(ch + 1)) {
            // Format 1 writes 2 bytes per sample, formats 2 to 4 write 4 bytes, all little-endian
            switch (format) {
                // Format 0 and unknown codes write nothing, leaving out as it was passed in.
                case 0:
                default:
                    break;
                case 1:
                    for (int i = 0; i < samples; i++) {
                        int val = mixSample(data, ch, i, decoder.downmix, decoder.monoUpmix, decoder.channelMap);
                        if (val >= 0) {
                            // Adds half of one 16-bit step (8192 of 16384) before the division,
                            // rounding away from zero; the clamp keeps the result within 16-bit
                            // range.
                            v = val + 8192;
                            if (v >= FixedMath.toFixed14(32767.0D)) {
                                v = FixedMath.toFixed14(32767.0D);
                            }
                        } else {
                            v = val - 8192;
                            if (v <= FixedMath.toFixed14(-32768.0D)) {
                                v = FixedMath.toFixed14(-32768.0D);
                            }
                        }
                        // Division by 16384 drops the fraction bits toward zero; e.g. 16384 becomes
                        // 1 and -24576 becomes -1.
                        int v16 = v / 16384;
                        // The low byte goes first, then the next eight bits; for example, v16 = -2
                        // (0xFFFE) is stored as FE FF.
                        out[2 * (i * channels + ch)] = (byte)v16;
                        out[2 * (i * channels + ch) + 1] = (byte)(v16 >> 8);
                    }
                    break;
                case 2:
                    for (int i = 0; i < samples; i++) {
                        int val = mixSample(data, ch, i, decoder.downmix, decoder.monoUpmix, decoder.channelMap);
                        // Adding a half step of 32 away from zero before dividing by 64 rounds to
                        // the nearest step. For example, 100 becomes 132 >> 6 = 2, and -100
                        // becomes -132 / 64 = -2. The clamp holds the result to the signed 24-bit
                        // range.
                        if (val >= 0) {
                            val += 32;
                            v = val >> 6;
                            if (v >= 8388607) {
                                v = 8388607;
                            }
                        } else {
                            val -= 32;
                            // Division rounds toward zero, as the shift does for the positive side.
                            v = val / 64;
                            if (v <= -8388608) {
                                v = -8388608;
                            }
                        }
                        out[i * 4 * channels + 4 * ch] = (byte)v;
                        out[i * 4 * channels + 4 * ch + 1] = (byte)(v >> 8);
                        out[i * 4 * channels + 4 * ch + 2] = (byte)(v >> 16);
                        out[i * 4 * channels + 4 * ch + 3] = (byte)(v >> 24);
                    }
                    break;
                case 3:
                    for (int i = 0; i < samples; i++) {
                        int val = mixSample(data, ch, i, decoder.downmix, decoder.monoUpmix, decoder.channelMap);
                        // The value is moved 2 away from zero and then multiplied by 4 through the
                        // shift; for example, 5 gives 28 and -5 gives -28.
                        if (val >= 0) {
                            val += 2;
                            v = val << 2;
                        } else {
                            val -= 2;
                            v = val << 2;
                        }
                        out[i * 4 * channels + 4 * ch] = (byte)v;
                        out[i * 4 * channels + 4 * ch + 1] = (byte)(v >> 8);
                        out[i * 4 * channels + 4 * ch + 2] = (byte)(v >> 16);
                        out[i * 4 * channels + 4 * ch + 3] = (byte)(v >> 24);
                    }
                    break;
                case 4:
                    for (int i = 0; i < samples; i++) {
                        int val = mixSample(data, ch, i, decoder.downmix, decoder.monoUpmix, decoder.channelMap);
                        // Format 4 writes the mixed value unchanged.
                        out[i * 4 * channels + 4 * ch] = (byte)val;
                        out[i * 4 * channels + 4 * ch + 1] = (byte)(val >> 8);
                        out[i * 4 * channels + 4 * ch + 2] = (byte)(val >> 16);
                        out[i * 4 * channels + 4 * ch + 3] = (byte)(val >> 24);
                    }
                    break;
            }
        }
        return out;
    }
    
    /**
     * Mono upmix 1 reads the first source for every channel; downmix 0 maps each channel to its
     * own source index.
     */
    private static int mixSample(int[][] data, byte channel, int offset, byte downmix, byte monoUpmix, int[] channelMap) {
        // Mono upmix is checked first, so it wins even when downmix is set.
        if (monoUpmix == 1) {
            return data[channelMap[0]][offset];
        }
        if (downmix == 0) {
            return data[channelMap[channel]][offset];
        }
        // Mixes source 0 and source 3 (or 4) at sqrt(1/2) weight into source 1 (or 2), then scales the sum
        if (channel == 0) {
            int s0 = data[channelMap[0]][offset];
            int s3 = data[channelMap[3]][offset];
            int mid = FixedMath.mulShift31(s0, sqrtHalf) + FixedMath.mulShift31(s3, sqrtHalf);
            int sum = data[channelMap[1]][offset] + mid;
            return FixedMath.mulShift31(sum, downmixScale);
        }
        int s0 = data[channelMap[0]][offset];
        int s4 = data[channelMap[4]][offset];
        int mid = FixedMath.mulShift31(s0, sqrtHalf) + FixedMath.mulShift31(s4, sqrtHalf);
        int sum = data[channelMap[2]][offset] + mid;
        return FixedMath.mulShift31(sum, downmixScale);
    }
}
