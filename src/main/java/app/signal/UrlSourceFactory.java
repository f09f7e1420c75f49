package app.signal;

import java.net.URL;

/**
 * Factory for ProbeSelector instances.
 */
public final class UrlSourceFactory {

    /**
     * Create ProbeSelector
     */
    public static ProbeSelector create(String name, DecoderConfig config, URL[] urls) {
        // Each call returns a new selector over the given URLs.
        return new ProbeSelector(name, config, urls);
    }
}
