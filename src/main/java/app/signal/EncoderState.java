/*
 * Holds per-frame side data as public scalars and fixed-size tables, most of them 8 rows deep,
 * plus nested SideState and FrameParams objects. The copy constructor produces an independent
 * snapshot. Every array is copied into this object's own freshly allocated storage, and both
 * nested objects are rebuilt through their own copy constructors. Later writes to either object
 * therefore leave the other unchanged.
 */
package app.signal;

public final class EncoderState {
    public int maxSfb;
    public int numSwb;
    public int numWindowGroups;
    public int numWindows;
    public int windowSequence;
    public int[] windowGroupLength = new int[8];
    public int windowShape;
    public int scaleFactorGrouping;
    public int[][] sectSfbOffset = new int[8][120];
    public int[] swbOffset = new int[52];
    public int swbOffsetMax;
    public int[][] sectCb = new int[8][120];
    public int[][] sectStart = new int[8][120];
    public int[][] sectEnd = new int[8][120];
    public int[][] sfbCb = new int[8][120];
    public int[] numSec = new int[8];
    public int globalGain;
    public int[][] scaleFactors = new int[8][51];
    public int msMaskPresent;
    public boolean[][] msUsed = new boolean[8][51];
    public boolean noiseUsed;
    public boolean intensityUsed;
    public boolean pulseDataPresent;
    public boolean tnsDataPresent;
    public boolean gainControlDataPresent;
    public boolean predictorDataPresent;
    public SideState pulse = new SideState();
    public FrameParams tns = new FrameParams();
    public EncoderState() {}
    /**
     * Arrays are copied using the source's lengths, so each array in other must be no larger than
     * its default size here. A public array swapped for a longer one makes System.arraycopy throw
     * IndexOutOfBoundsException. A null other, or a null nested object, gives a
     * NullPointerException.
     */
    public EncoderState(EncoderState other) {
        maxSfb = other.maxSfb;
        numSwb = other.numSwb;
        numWindowGroups = other.numWindowGroups;
        numWindows = other.numWindows;
        windowSequence = other.windowSequence;
        System.arraycopy(other.windowGroupLength, 0, windowGroupLength, 0, other.windowGroupLength.length);
        windowShape = other.windowShape;
        scaleFactorGrouping = other.scaleFactorGrouping;
        // Two-dimensional tables are copied row by row. An arraycopy of the outer array would copy
        // only the row references, and both objects would then share rows.
        for (int i = 0; i < other.sectSfbOffset.length; i++) {
            System.arraycopy(other.sectSfbOffset[i], 0, sectSfbOffset[i], 0, other.sectSfbOffset[i].length);
        }
        System.arraycopy(other.swbOffset, 0, swbOffset, 0, other.swbOffset.length);
        swbOffsetMax = other.swbOffsetMax;
        for (int i = 0; i < other.sectCb.length; i++) {
            System.arraycopy(other.sectCb[i], 0, sectCb[i], 0, other.sectCb[i].length);
        }
        for (int i = 0; i < other.sectStart.length; i++) {
            System.arraycopy(other.sectStart[i], 0, sectStart[i], 0, other.sectStart[i].length);
        }
        for (int i = 0; i < other.sectEnd.length; i++) {
            System.arraycopy(other.sectEnd[i], 0, sectEnd[i], 0, other.sectEnd[i].length);
        }
        for (int i = 0; i < other.sfbCb.length; i++) {
            System.arraycopy(other.sfbCb[i], 0, sfbCb[i], 0, other.sfbCb[i].length);
        }
        System.arraycopy(other.numSec, 0, numSec, 0, other.numSec.length);
        globalGain = other.globalGain;
        for (int i = 0; i < other.scaleFactors.length; i++) {
            System.arraycopy(other.scaleFactors[i], 0, scaleFactors[i], 0, other.scaleFactors[i].length);
        }
        msMaskPresent = other.msMaskPresent;
        for (int i = 0; i < other.msUsed.length; i++) {
            System.arraycopy(other.msUsed[i], 0, msUsed[i], 0, other.msUsed[i].length);
        }
        noiseUsed = other.noiseUsed;
        intensityUsed = other.intensityUsed;
        pulseDataPresent = other.pulseDataPresent;
        tnsDataPresent = other.tnsDataPresent;
        gainControlDataPresent = other.gainControlDataPresent;
        predictorDataPresent = other.predictorDataPresent;
        // These are fresh copies rather than shared references, so pulse and tns edits stay local
        // to each object.
        pulse = new SideState(other.pulse);
        tns = new FrameParams(other.tns);
    }
}
