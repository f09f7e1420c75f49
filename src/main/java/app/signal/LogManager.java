/*
 * At class load, builds one repository rooted at a DEBUG root logger, then finds loggers in it by
 * name.
 */
package app.signal;

public final class LogManager {
	private static SettingsHolder repository;
	
	public static LookupResource getLogger(String s) {
		return repository.getSettings().getLogger(s);
	}
	
	static {
		LookupResource root = new RootLogger(Level.DEBUG);
		LoggerRepository r = new LoggerRepository(root);
		repository = new SettingsHolder(r);
	}
}
