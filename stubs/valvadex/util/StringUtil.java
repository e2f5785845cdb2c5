// Stand-in for the monitoring agent's utilities.
package valvadex.util;

import java.util.Collections;
import java.util.StringTokenizer;

public class StringUtil {
    public static boolean isEmpty(String s) {
        return s == null || s.trim().length() == 0;
    }

    public static String trimToEmpty(String s) {
        return s == null ? "" : s.trim();
    }

    public static String[] tokenizer(String s, String delimiters) {
        if (s == null) {
            return null;
        }
        return Collections.list(new StringTokenizer(s, delimiters)).toArray(new String[0]);
    }
}
