// Stand-in for the monitoring agent: one record for its log sink.
package valvadex.logsink;

import java.util.Map;
import java.util.TreeMap;

public class LineLog {
    public long time;
    public String category;
    public String content;
    public boolean truncated;
    public int orgContentLength;
    public final Values fields = new Values();
    public final Values tags = new Values();

    public static class Values extends TreeMap<String, Object> {
        public void putStringMapAll(Map<String, String> map) {
            putAll(map);
        }
    }

    public String toString() {
        return category + " time=" + time + " tags=" + tags + " fields=" + fields
                + (truncated ? " truncated from " + orgContentLength : "")
                + " content=" + content.replace("\n", "\\n");
    }
}
