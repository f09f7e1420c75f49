package app.signal;

/**
 * A producer that carries a session id.
 */
public interface Session {
	/**
	 * Shown in the applet's status view when this producer opens.
	 */
	String getSessionId();
}
