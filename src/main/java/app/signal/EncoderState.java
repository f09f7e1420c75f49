package app.signal;

public final class EncoderState {
    public int version;
    public int layer;
    public int bitrate;
    public int sampleRate;
    public int mode;
    public int[] scaleFactors = new int[8];
    public int frameSize;
    public int mainDataEnd;
    public int[][] history = new int[8][120];
    public int[] sfbWidths = new int[52];
    public int bitCount;
    public int[][] prevA = new int[8][120];
    public int[][] prevB = new int[8][120];
    public int[][] prevC = new int[8][120];
    public int[][] prevD = new int[8][120];
    public int[] partLengths = new int[8];
    public int mainDataBegin;
    public int[][] tableSelect = new int[8][51];
    public int blockType;
    public boolean[][] usedFlags = new boolean[8][51];
    public boolean crcEnabled;
    public boolean padding;
    public boolean copyright;
    public boolean original;
    public boolean intensity;
    public boolean mixedBlock;
    public SideState sideInfo = new SideState();
    public FrameParams frameParams = new FrameParams();
    public EncoderState() {}
    /**
     * Deep copy of every field and array; nested side info and frame parameters get their own
     * copies through their copy constructors. Source arrays longer than the fixed sizes here make
     * arraycopy throw, so both sides must keep the same dimensions.
     */
    public EncoderState(EncoderState other) {
        version = other.version;
        layer = other.layer;
        bitrate = other.bitrate;
        sampleRate = other.sampleRate;
        mode = other.mode;
        System.arraycopy(other.scaleFactors, 0, scaleFactors, 0, other.scaleFactors.length);
        frameSize = other.frameSize;
        mainDataEnd = other.mainDataEnd;
        for (int i = 0; i < other.history.length; i++) {
            System.arraycopy(other.history[i], 0, history[i], 0, other.history[i].length);
        }
        System.arraycopy(other.sfbWidths, 0, sfbWidths, 0, other.sfbWidths.length);
        bitCount = other.bitCount;
        for (int i = 0; i < other.prevA.length; i++) {
            System.arraycopy(other.prevA[i], 0, prevA[i], 0, other.prevA[i].length);
        }
        for (int i = 0; i < other.prevB.length; i++) {
            System.arraycopy(other.prevB[i], 0, prevB[i], 0, other.prevB[i].length);
        }
        for (int i = 0; i < other.prevC.length; i++) {
            System.arraycopy(other.prevC[i], 0, prevC[i], 0, other.prevC[i].length);
        }
        for (int i = 0; i < other.prevD.length; i++) {
            System.arraycopy(other.prevD[i], 0, prevD[i], 0, other.prevD[i].length);
        }
        System.arraycopy(other.partLengths, 0, partLengths, 0, other.partLengths.length);
        mainDataBegin = other.mainDataBegin;
        for (int i = 0; i < other.tableSelect.length; i++) {
            System.arraycopy(other.tableSelect[i], 0, tableSelect[i], 0, other.tableSelect[i].length);
        }
        blockType = other.blockType;
        for (int i = 0; i < other.usedFlags.length; i++) {
            System.arraycopy(other.usedFlags[i], 0, usedFlags[i], 0, other.usedFlags[i].length);
        }
        crcEnabled = other.crcEnabled;
        padding = other.padding;
        copyright = other.copyright;
        original = other.original;
        intensity = other.intensity;
        mixedBlock = other.mixedBlock;
        sideInfo = new SideState(other.sideInfo);
        frameParams = new FrameParams(other.frameParams);
    }
}
