/*
 * Logger named "root", built by LogManager as the root of its repository.
 */
package app.signal;

public final class RootLogger extends LookupResource {
	
	public RootLogger(Level level) {
		super("root");
	}
	
}
