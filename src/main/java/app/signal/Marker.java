/*
 * Pairs an integer code with a display label; equality and hashing use only the code, so markers
 * sharing a code are equal whatever their labels.
 */
package app.signal;

public class Marker
{

    public transient int code;
    public transient String label;

    public Marker()
    {
        code = 10000;
        label = "DEBUG";
    }

    public Marker(int code, String label, int syslogEquivalent)
    {
        this.code = code;
        this.label = label;
    }

    public boolean equals(Object obj)
    {
        return (obj instanceof Marker) && code == ((Marker)obj).code;
    }

    public int hashCode()
    {
        return code;
    }

    public final String toString()
    {
        return label;
    }
}
