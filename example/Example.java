import org.apache.log4j.Logger;

import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

/**
 * A log4j application run under the weaving agent. It plays the agent's part of starting a
 * transaction on its thread, logs each argument inside it, then one line outside it.
 */
public class Example {
    public static void main(String[] args) {
        Logger log = Logger.getLogger(Example.class);
        TraceContext ctx = new TraceContext();
        ctx.txid = 1001;
        ctx.mtid = 2002;
        ctx.custid = "customer-7";
        ctx.login = "alice";
        ctx.http_host = "shop.local";
        TraceContextManager.setLocalContext(ctx);
        for (String arg : args) {
            log.info(arg);
        }
        log.error("request failed", new IllegalStateException("out of stock"));
        TraceContextManager.setLocalContext(null);
        log.info("outside the transaction");
    }
}
