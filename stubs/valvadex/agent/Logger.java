// Stand-in for the monitoring agent: its own log, on standard error.
package valvadex.agent;

public class Logger {
    public static void println(String id, Throwable t) {
        System.err.println("[" + id + "] " + t);
        t.printStackTrace();
    }

    public static void println(String id, String message) {
        System.err.println("[" + id + "] " + message);
    }
}
