/*
 * Static helpers that construct a Player from a config and decoder, or a Decoder from a config and
 * parent stream.
 */
package app.signal;

public final class StreamFactory {
	public static Player create(DecoderConfig cfg, Decoder decoder) {
		return new Player(cfg, decoder);
	}

	public static Decoder create(final DecoderConfig config,
			final Stream parent)
	{
		return new Decoder(config, parent);
	}
}
