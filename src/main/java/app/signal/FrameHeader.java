package app.signal;

import java.io.IOException;

public final class FrameHeader {
    public byte status;
    public int syncWord;
    public boolean protection;
    public int layer;
    public int bitrateIndex;
    public int samplingIndex;
    public int channels;
    /**
     * A read failure sets status 5 instead of throwing, so callers must check isValid.
     */
    public FrameHeader(BitReader br) {
        try {
            parse(br);
        } catch (IOException e) {
            status = 5;
        }
    }
    
    public final boolean isValid() {
        return status == 0;
    }
    
    private void parse(BitReader br) throws IOException {
        parseHeader(br);
        if (!isValid()) return;
        skipFields(br);
        skipCrc(br);
    }
    
    private void parseHeader(BitReader br) throws IOException {
        boolean failed = true;
        // Scan byte by byte for the 12-bit all-ones sync pattern
        for (int i = 0; i < 768; i++) {
            syncWord = br.showBits(12);
            if (syncWord == 4095) {
                failed = false;
                // Consumes the sync bits only after a match; non-matching positions skip a whole
                // byte.
                br.readBits(12);
                break;
            }
            br.flushBits(8);
        }
        if (failed) {
            status = 5;
            return;
        }
        br.readBits(1);
        br.readBits(2);
        protection = br.readBits(1) > 0;
        layer = br.readBits(2);
        bitrateIndex = br.readBits(4);
        br.readBits(1);
        samplingIndex = br.readBits(3);
        br.readBits(1);
        br.readBits(1);
        // Channel count is taken as layer plus one.
        channels = layer + 1;
    }
    
    private void skipFields(BitReader br) throws IOException {
        br.readBits(1);
        br.readBits(1);
        br.readBits(13);
        br.readBits(11);
        br.readBits(2);
    }
    
    private void skipCrc(BitReader br) throws IOException {
        // Reads 16 CRC bits only when the protection bit is clear.
        if (!protection) {
            br.readBits(16);
        }
    }
}
