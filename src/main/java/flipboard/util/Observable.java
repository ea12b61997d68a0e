package flipboard.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A list of observers that each posted event is handed to, on the posting thread. The list may
 * change while an event is delivered.
 */
public class Observable {
    private final List<LoginManager> observers = new CopyOnWriteArrayList<LoginManager>();

    public void addObserver(LoginManager observer) {
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public final void addListener(LoginManager observer) {
        addObserver(observer);
    }

    public void removeObserver(LoginManager observer) {
        observers.remove(observer);
    }

    public final boolean hasObserver(LoginManager observer) {
        return observers.contains(observer);
    }

    public void postEvent(Object event, Object arg) {
        for (LoginManager observer : observers) {
            observer.onEvent(this, event, arg);
        }
    }
}
