// Stand-in for the monitoring agent's utilities.
package valvadex.util;

import java.util.HashSet;

public class IntSet extends HashSet<Integer> {
    public void put(int value) {
        add(value);
    }
}
