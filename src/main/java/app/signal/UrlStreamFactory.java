package app.signal;

import java.io.IOException;
import java.net.URL;

/**
 * Factory for StreamDownloader instances.
 */
public final class UrlStreamFactory {

    /**
     * Create StreamDownloader from a new connection to url
     */
    public static StreamDownloader open(String name, DecoderConfig config, URL url) throws IOException {
        // Opens a new connection on every call; it may throw IOException.
        return new StreamDownloader(name, config, url.openConnection());
    }
}
