/*
 * Lazily creates one shared Watcher queue; getInstance is synchronized so concurrent first calls
 * still get a single instance.
 */
package timer;

import general.MessengerDispatchQueue;

/**
 * The one queue that runs background updates in the order they are added.
 */
public class Watcher extends MessengerDispatchQueue {

    private static Watcher watcher = null;

    public static synchronized Watcher getInstance() {
        if (watcher == null)
            watcher = new Watcher();
        return watcher;
    }
}
