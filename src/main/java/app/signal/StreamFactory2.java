package app.signal;

public final class StreamFactory2 {
    
    /**
     * Builds a decoder bound to the given parent stream; no caching, a new one each call.
     */
    public static Decoder create(final DecoderConfig config, 
                                   final Stream parent) 
    {
        return new Decoder(config, parent);
    }
}
