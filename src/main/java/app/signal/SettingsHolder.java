package app.signal;

/**
 * Holds a LoggerRepository.
 */

public final class SettingsHolder {

    /**
     * Held repository
     */
    public final LoggerRepository settings;

    /**
     * Construct a SettingsHolder.
     */
    public SettingsHolder(LoggerRepository settings) {
        // Stored as given; may be null.
        this.settings = settings;
    }

    /**
     * Returns the held repository
     */
    public final LoggerRepository getSettings() {
        // Returns the same instance passed to the constructor.
        return settings;
    }

}
