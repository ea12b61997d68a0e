/*
 * Receives every event from the Observables it watches through a single callback.
 */
package flipboard.util;

/**
 * The observer of an Observable (a section, the app's event bus, the store): one callback for
 * every event, with the object that sent it and an optional argument.
 */
public interface Observer {
    void onEvent(Object sender, Object event, Object arg);
}
