package app.signal;

/**
 * Named logger category; LookupResource is looked up by this name.
 */
public class LogCategory {
	/**
	 * Stored as given, with no null or empty check.
	 */
	protected String name;

	public LogCategory(String name) {
		this.name = name;
	}
}
