package app.signal;

public final class FrameParams {
    public int[] widths = new int[8];
    public int[] offsets = new int[8];
    public int[][] scaleIndex = new int[8][4];
    public int[][] gains = new int[8][4];
    public boolean[][] flags = new boolean[8][4];
    public int[][] indices = new int[8][4];
    public int[][][] samples = new int[8][4][32];
    public FrameParams() {}
    /**
     * Deep copy: every nested row is copied, so changes to the copy never reach the source. Source
     * arrays must be at least as large as these fixed sizes (8, 8x4, 8x4x32) or arraycopy throws.
     */
    public FrameParams(FrameParams other) {
        System.arraycopy(other.widths, 0, widths, 0, other.widths.length);
        System.arraycopy(other.offsets, 0, offsets, 0, other.offsets.length);
        for (int i = 0; i < other.scaleIndex.length; i++) {
            System.arraycopy(other.scaleIndex[i], 0, scaleIndex[i], 0, other.scaleIndex[i].length);
        }
        for (int i = 0; i < other.gains.length; i++) {
            System.arraycopy(other.gains[i], 0, gains[i], 0, other.gains[i].length);
        }
        for (int i = 0; i < other.flags.length; i++) {
            System.arraycopy(other.flags[i], 0, flags[i], 0, other.flags[i].length);
        }
        for (int i = 0; i < other.indices.length; i++) {
            System.arraycopy(other.indices[i], 0, indices[i], 0, other.indices[i].length);
        }
        for (int i = 0; i < other.samples.length; i++) {
            for (int j = 0; j < other.samples[i].length; j++) {
                System.arraycopy(other.samples[i][j], 0, samples[i][j], 0, other.samples[i][j].length);
            }
        }
    }
}
