// Stand-in for the monitoring agent: the transaction that a thread is running.
package valvadex.agent.trace;

public class TraceContext {
    public long txid;
    public long mtid;
    public String custid;
    public String login;
    public String http_host;
}
