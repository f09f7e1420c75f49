package app.signal;

/**
 * ICY metadata settings announced by the server.
 */
public final class IcyConfig {
	/**
	 * Audio bytes between two metadata blocks, from the Icy-MetaInt header; 0 when none.
	 */
	public static int metaInterval = 0;
}
