// Stand-in for the monitoring agent: the observers that run when its configuration is reloaded.
package valvadex.lang.conf;

import java.util.LinkedHashMap;
import java.util.Map;

public class ConfObserver {
    private static final Map<String, Runnable> observers = new LinkedHashMap<String, Runnable>();

    public static synchronized void add(String name, Runnable observer) {
        observers.put(name, observer);
    }

    /** Runs every observer in the order they were added; Configure.reload() calls it. */
    public static synchronized void run() {
        for (Runnable observer : observers.values()) {
            observer.run();
        }
    }
}
