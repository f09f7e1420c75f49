/*
 * Parses a frame header from a BitReader as soon as it is constructed, keeping a few fields and
 * skipping the rest. Control runs through parseHeader, which finds the sync pattern and reads the
 * kept fields. skipFields and skipCrc then consume the remaining header bits. status stays 0 on
 * success; a missing sync pattern or an IOException sets it to 5, which isValid reports as false.
 */
package app.signal;

import java.io.IOException;

public final class FrameHeader {
    public byte status;
    public int syncWord;
    public boolean protectionAbsent;
    public int profile;
    public int frequencyIndex;
    public int channelConfig;
    public int objectType;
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
                br.readBits(12);
                break;
            }
            br.flushBits(8);
        }
        // After 768 unmatched checks, parsing stops here with status 5.
        if (failed) {
            status = 5;
            return;
        }
        br.readBits(1);
        br.readBits(2);
        protectionAbsent = br.readBits(1) > 0;
        profile = br.readBits(2);
        frequencyIndex = br.readBits(4);
        br.readBits(1);
        channelConfig = br.readBits(3);
        br.readBits(1);
        br.readBits(1);
        // The object type is the profile plus one.
        objectType = profile + 1;
    }
    
    private void skipFields(BitReader br) throws IOException {
        br.readBits(1);
        br.readBits(1);
        br.readBits(13);
        br.readBits(11);
        br.readBits(2);
    }
    
    private void skipCrc(BitReader br) throws IOException {
        // Sixteen more bits are consumed only when protectionAbsent is false.
        if (!protectionAbsent) {
            br.readBits(16);
        }
    }
}
