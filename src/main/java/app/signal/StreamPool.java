package app.signal;

import java.util.ArrayList;

/**
 * Simple object pool to recycle StreamData instances.
 */

public class StreamPool {

    private static ClassLogger LOG = ServiceLocator.forClass(StreamPool.class);

    private static ArrayList pool = new ArrayList();

    private static volatile int obtainCount = 0;

    private static volatile int createdCount = 0;

    private static volatile int releasedCount = 0;

    private static volatile int reusedCount = 0;


    public static Chunk obtain(byte[] data, int start, int end, long timestamp) {
        PooledStreamData sd = null;
        synchronized (pool) {
            if (pool.isEmpty() == false) {
                // Takes the most recently released instance.
                sd = (PooledStreamData)pool.remove((pool.size() - 1));
            }

            // Cull some
            if (pool.size() > 50) {
                while (pool.size() > 25) {
                    pool.set(pool.size() - 1, null);  // Clear for GC
                    pool.remove(pool.size() - 1); // Remove in LIFO order
                    // Culled instances are subtracted so createdCount counts only live ones.
                    createdCount --;
                }
                System.gc();
            }
        }

        if (sd == null) {
            sd = new PooledStreamData();
            // Counted under the lock that the cull counts down under.
            synchronized (pool) {
                createdCount ++;
            }

            // Too many containers created: block this thread for good, even when interrupted
            if (createdCount > 1000) {
                while (true) {
                    try {
                        while (true) Thread.sleep(1000);
                    } catch (InterruptedException ie) {}
                }
            }
        } else {
            reusedCount ++;
        }
        sd.load (data, start, end, timestamp);
        obtainCount ++;
        return sd;
    }

    /**
     * As obtain above, with the current time as timestamp.
     */
    public static Chunk obtain(byte[] data, int start, int end) {
        // The timestamp is the current wall clock time in milliseconds.
        return obtain (data, start, end, System.currentTimeMillis());
    }

    /**
     * As obtain(data, start, end), extended to pass in a header key and value.
     */
    public static Chunk obtainWithProperties(byte[] data, int start, int end, String key, String value) {
        Chunk sd = StreamPool.obtain(data, start, end, System.currentTimeMillis());
        // The header is set after load, on the same instance returned.
        sd.setProperty (key, value);
        return sd;
    }


    /**
     * Return the argument sd back to the pool.
     */
    public static void release(Chunk sd) {
        ((PooledStreamData)sd).invalidate();
        synchronized (pool) {
            pool.add(sd);
        }
        releasedCount ++;
    }

    public static Chunk copyOf(Chunk sd) {
        // Returns null for null input, otherwise whatever copy() returns.
        if (sd != null)
            return sd.copy();
        else
            return null;
    }

    /**
     * Clear all references to pooled objects.
     */
    public static void clearPool() {
        synchronized (pool) {
            while (pool.size() > 0) {
                pool.set(pool.size() - 1, null); // Clear for GC
                pool.remove(pool.size() - 1); // Remove in LIFO order
            }
            pool.clear();
        }
    }

}
