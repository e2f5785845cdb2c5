// Stand-in for the monitoring agent: the log sink's transport, which writes each record as one line
// on standard error instead of sending it to a collector.
package valvadex.logsink.fw;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import valvadex.agent.conf.ConfLogSink;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.logsink.LineLog;

public class LogTracer {
    /** What was sent, in order, where a test can read it. */
    public static final List<LineLog> sent = Collections.synchronizedList(new ArrayList<LineLog>());

    public static void send(LineLog line) {
        sent.add(line);
        System.err.println("[logsink] " + line);
    }

    public static void addTraceTag(LineLog line) {
        TraceContext ctx = TraceContextManager.getLocalContext();
        if (ctx == null) {
            return;
        }
        if (ConfLogSink.logsink_trace_txid_enabled && ctx.txid != 0) {
            line.fields.put("@txid", ctx.txid);
        }
        if (ConfLogSink.logsink_trace_mtid_enabled && ctx.mtid != 0) {
            line.fields.put("@mtid", ctx.mtid);
        }
    }
}
