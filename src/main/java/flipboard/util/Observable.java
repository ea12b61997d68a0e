/*
 * Delivers each posted event to every registered observer in the order they were added, passing
 * itself as the sender.
 */
package flipboard.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A list of observers that each posted event is handed to, on the posting thread. The list may
 * change while an event is delivered.
 */
public class Observable {
    /**
     * Copy-on-write: each delivery loop iterates over a snapshot, so observers added or removed
     * during delivery take effect from the next event.
     */
    private final List<Observer> observers = new CopyOnWriteArrayList<Observer>();

    public void addObserver(Observer observer) {
        // Adding an observer that is already registered does nothing, so it is never notified
        // twice.
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public final void addListener(Observer observer) {
        addObserver(observer);
    }

    public void removeObserver(Observer observer) {
        observers.remove(observer);
    }

    public final boolean hasObserver(Observer observer) {
        return observers.contains(observer);
    }

    public void postEvent(Object event, Object arg) {
        for (Observer observer : observers) {
            observer.onEvent(this, event, arg);
        }
    }
}
