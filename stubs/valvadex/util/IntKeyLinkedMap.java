// Stand-in for the monitoring agent's utilities.
package valvadex.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class IntKeyLinkedMap<V> {
    private final Map<Integer, V> map = new LinkedHashMap<Integer, V>();

    public synchronized V get(int key) {
        return map.get(key);
    }

    public synchronized V put(int key, V value) {
        return map.put(key, value);
    }

    public synchronized void clear() {
        map.clear();
    }
}
