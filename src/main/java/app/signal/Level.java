/*
 * Named severity constants, each built from an integer rank, a name and a syslog-equivalent number
 * passed to Marker. Ranks run from ALL at Integer.MIN_VALUE through TRACE 5000 and FATAL 50000 up
 * to OFF at Integer.MAX_VALUE.
 */
package app.signal;

import java.io.Serializable;

public class Level extends Marker implements Serializable {

	 public static final Level OFF = new Level(Integer.MAX_VALUE, "OFF", 0);

	    public static final Level FATAL = new Level(50000, "FATAL", 0);

	    public static final Level ERROR = new Level(40000, "ERROR", 3);
	    
	    public static final Level WARN = new Level(30000, "WARN", 4);
	    
	    public static final Level INFO = new Level(20000, "INFO", 6);
	    
	    public static final Level DEBUG = new Level(10000, "DEBUG", 7);
	    
	    public static final Level TRACE = new Level(5000, "TRACE", 7);
	    
	    public static final Level ALL = new Level(Integer.MIN_VALUE, "ALL", 7);

	    public Level(int level, String levelName, int syslogEquivalent) {
	        super(level, levelName, syslogEquivalent);
	    }

}
