/*
 * Writes each message to standard output with a local-time timestamp prefix, and also adds the
 * message without the prefix to the MessageQueue given at construction. loadConfig only resolves
 * console_logging.properties against a base URL and prints the result.
 */
package app.signal;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public final class ClassLogger {
	private MessageQueue appender;
	private LookupResource logger;

	
	public ClassLogger(Class clazz, MessageQueue appender) {
		this.logger = LookupResource.forClass(clazz);
		this.appender = appender;
	}
	
	/**
	 * Produce a timestamp string in
	 * yyyy-MM-dd HH:mm:ss format.
	 * 
	 * @return
	 * 		The current timestamp.
	 */
	private static String timestamp() {
		Calendar rightNow = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		return sdf.format(rightNow.getTime());
	}
	
	public final void log(String msg) {
		System.out.println(
			timestamp() + " " + msg		
		);
		
		this.appender.add(msg);
	}
	
	public static void loadConfig(URL location) {
		try {
			// Relative resolution replaces the last path segment of location, so a location ending
			// in a slash names a file inside that directory.
			URL url = new URL(location, "console_logging.properties");
			System.out.println("Using config at: " + url.toExternalForm());
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}
}
