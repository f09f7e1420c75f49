package app.signal;

public final class SideState {
    public int index;
    public int count;
    public int[] values = new int[4];
    public int[] weights = new int[4];
    public SideState() {}
    /**
     * Copies the arrays element by element so the new state shares no array with the source.
     */
    public SideState(SideState other) {
        index = other.index;
        count = other.count;
        System.arraycopy(other.values, 0, values, 0, other.values.length);
        System.arraycopy(other.weights, 0, weights, 0, other.weights.length);
    }
}
