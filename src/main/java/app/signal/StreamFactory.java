package app.signal;

public final class StreamFactory {
	/**
	 * Returns a new Player on each call, built from the given config and decoder.
	 */
	public static Player create(DecoderConfig cfg, Decoder decoder) {
		return new Player(cfg, decoder);
	}
}
