/*
 * Holds one public raw Hashtable that callers read and fill directly.
 */
package app.signal;

import java.util.Hashtable;

public final class ClassCache {
    public Hashtable entries = new Hashtable();
}
