// Stand-in for the monitoring agent: each thread's current transaction.
package valvadex.agent.trace;

public class TraceContextManager {
    private static final ThreadLocal<TraceContext> local = new ThreadLocal<TraceContext>();

    public static TraceContext getLocalContext() {
        return local.get();
    }

    /** The host sets the context when a transaction starts on this thread, and null when it ends. */
    public static void setLocalContext(TraceContext ctx) {
        local.set(ctx);
    }
}
