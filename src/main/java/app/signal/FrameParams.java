/*
 * Holds per-row filter settings in tables of 8 rows by 4 entries, with a further 32 coefficient
 * slots per entry. The copy constructor copies every element into this object's own storage, so
 * the copy shares no arrays with its source. Each array in the source must not exceed these
 * default sizes.
 */
package app.signal;

public final class FrameParams {
    public int[] filterCount = new int[8];
    public int[] coefRes = new int[8];
    public int[][] filterLength = new int[8][4];
    public int[][] filterOrder = new int[8][4];
    public boolean[][] direction = new boolean[8][4];
    public int[][] coefCompress = new int[8][4];
    public int[][][] coef = new int[8][4][32];
    public FrameParams() {}
    public FrameParams(FrameParams other) {
        System.arraycopy(other.filterCount, 0, filterCount, 0, other.filterCount.length);
        System.arraycopy(other.coefRes, 0, coefRes, 0, other.coefRes.length);
        for (int i = 0; i < other.filterLength.length; i++) {
            System.arraycopy(other.filterLength[i], 0, filterLength[i], 0, other.filterLength[i].length);
        }
        for (int i = 0; i < other.filterOrder.length; i++) {
            System.arraycopy(other.filterOrder[i], 0, filterOrder[i], 0, other.filterOrder[i].length);
        }
        for (int i = 0; i < other.direction.length; i++) {
            System.arraycopy(other.direction[i], 0, direction[i], 0, other.direction[i].length);
        }
        for (int i = 0; i < other.coefCompress.length; i++) {
            System.arraycopy(other.coefCompress[i], 0, coefCompress[i], 0, other.coefCompress[i].length);
        }
        // arraycopy copies only references at the outer levels, so the loop descends to each int
        // row of coef.
        for (int i = 0; i < other.coef.length; i++) {
            for (int j = 0; j < other.coef[i].length; j++) {
                System.arraycopy(other.coef[i][j], 0, coef[i][j], 0, other.coef[i][j].length);
            }
        }
    }
}
