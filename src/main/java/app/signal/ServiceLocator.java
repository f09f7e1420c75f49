/*
 * Hands out a new ClassLogger on each call, all sharing one static MessageQueue; preload passes a
 * configuration URL to ClassLogger.loadConfig.
 */
package app.signal;

import java.net.URL;

public final class ServiceLocator {
    private static MessageQueue shared = new MessageQueue();
    
    public static ClassLogger forClass(Class clazz) {
        return new ClassLogger(clazz, shared);
    }
    
    public static void preload(URL url) {
        ClassLogger.loadConfig(url);
    }
    
    public static MessageQueue getShared() {
        return shared;
    }
}
