// Stand-in for the monitoring agent: the log sink's switches, read from Configure under their own names.
package valvadex.agent.conf;

import valvadex.agent.Configure;
import valvadex.lang.conf.ConfObserver;

public class ConfLogSink {
    public static boolean logsink_enabled;
    public static boolean log_append_trace_enabled;
    public static boolean logsink_limit_content_enabled;
    public static int logsink_limit_content_length;
    public static boolean logsink_trace_enabled;
    public static boolean logsink_trace_txid_enabled;
    public static boolean logsink_trace_mtid_enabled;
    public static boolean logsink_trace_custid_enabled;
    public static boolean logsink_trace_login_enabled;
    public static boolean logsink_trace_httphost_enabled;

    // A plug-in reads these switches before it adds its own observer, so this one runs first.
    static {
        apply();
        ConfObserver.add("logsink", ConfLogSink::apply);
    }

    private static void apply() {
        Configure conf = Configure.getInstance();
        logsink_enabled = conf.getBoolean("logsink_enabled", false);
        log_append_trace_enabled = conf.getBoolean("log_append_trace_enabled", false);
        logsink_limit_content_enabled = conf.getBoolean("logsink_limit_content_enabled", true);
        logsink_limit_content_length = conf.getInt("logsink_limit_content_length", 4000);
        logsink_trace_enabled = conf.getBoolean("logsink_trace_enabled", true);
        logsink_trace_txid_enabled = conf.getBoolean("logsink_trace_txid_enabled", true);
        logsink_trace_mtid_enabled = conf.getBoolean("logsink_trace_mtid_enabled", true);
        logsink_trace_custid_enabled = conf.getBoolean("logsink_trace_custid_enabled", true);
        logsink_trace_login_enabled = conf.getBoolean("logsink_trace_login_enabled", true);
        logsink_trace_httphost_enabled = conf.getBoolean("logsink_trace_httphost_enabled", true);
    }
}
