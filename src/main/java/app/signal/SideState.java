/*
 * Holds a pulse count, a start index and two four-entry arrays. The copy constructor copies both
 * arrays, so the copy shares no storage with its source.
 */
package app.signal;

public final class SideState {
    public int numberPulse;
    public int startSfb;
    public int[] offsets = new int[4];
    public int[] amplitudes = new int[4];
    public SideState() {}
    public SideState(SideState other) {
        numberPulse = other.numberPulse;
        startSfb = other.startSfb;
        System.arraycopy(other.offsets, 0, offsets, 0, other.offsets.length);
        System.arraycopy(other.amplitudes, 0, amplitudes, 0, other.amplitudes.length);
    }
}
