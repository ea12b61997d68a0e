/*
 * Holds the settings read from config.json; a field missing from the JSON keeps the default set
 * here.
 */
package flipboard.model;

/** App settings from the configuration. */
public class Settings {
    public flipboard.json.InternedString helpUrl;
    /** Milliseconds away after which coming back starts a new session. */
    public long lockTimeout = 30 * 60 * 1000L;
}
