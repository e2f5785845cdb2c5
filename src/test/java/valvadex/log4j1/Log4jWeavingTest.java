/*
 * Checks which log records reach LogTracer.sent when log4j 1.2 runs under the weaving agent, and
 * what those records hold. Each step calls configure to write agent settings, reload Configure and
 * reset log4j. It then may put a TraceContext on this thread and logs through a commons-logging
 * Log. Finally onlySent or assertSentBy reads the sent list and empties it. The settings file,
 * Configure, log4j's repository and LogTracer.sent are all process-wide, so each step must
 * reconfigure before it logs.
 */
package valvadex.log4j1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.PropertyConfigurator;
import org.junit.After;
import org.junit.Test;

import valvadex.agent.Configure;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.logsink.LineLog;
import valvadex.logsink.fw.LogTracer;

/** Runs through log4j 1.2.17 as woven by the stand-in agent that surefire starts. */
public class Log4jWeavingTest {
    /**
     * Settings that should produce records start with this; appenderFiltersAndReload passes ""
     * instead, and ConfLogSink then reads logsink_enabled as false.
     */
    private static final String ON = "logsink_enabled=true\n";
    /**
     * The tests expect every record's loggerName field to be "app.orders", the name given here.
     */
    private static final Log log = LogFactory.getLog("app.orders");

    /** Writes the agent's settings and reloads them as the host would, then sets log4j up. */
    private static void configure(String settings, String rootAppenders, String appenders) throws IOException {
        Path file = Files.createTempFile("valvadex", ".conf");
        file.toFile().deleteOnExit();
        Files.write(file, settings.getBytes(StandardCharsets.UTF_8));
        // Configure.load reads this property, and reload then runs the ConfObserver list, so
        // ConfLogSink's static switches change before log4j is set up.
        System.setProperty("valvadex.config", file.toString());
        Configure.getInstance().reload();
        Properties props = new Properties();
        // log4j.reset=true makes PropertyConfigurator drop the appenders of earlier configure
        // calls. The INFO root level lets the info, warn and error calls through.
        props.load(new StringReader("log4j.reset=true\nlog4j.rootLogger=INFO, " + rootAppenders + "\n" + appenders));
        PropertyConfigurator.configure(props);
        // Emptied last, so each step counts only the records its own logging produces.
        LogTracer.sent.clear();
    }

    private static String appender(String name, String layout) {
        String key = "log4j.appender." + name;
        // Only the PatternLayout and EnhancedPatternLayout names get a pattern. The pattern prints
        // the valvadex.txid MDC value, or nothing when it is absent, then "|" and the message. For
        // example, appender("A", "PatternLayout") yields the FileAppender, File=target/A.log,
        // layout and ConversionPattern lines.
        String pattern = layout.endsWith("PatternLayout") ? key + ".layout.ConversionPattern=%X{valvadex.txid}|%m\n" : "";
        return key + "=org.apache.log4j.FileAppender\n" + key + ".File=target/" + name + ".log\n"
                + key + ".layout=org.apache.log4j." + layout + "\n" + pattern;
    }

    /**
     * The mtid, custid, login and host values here are the ones
     * contentTruncationStackAndTraceFields expects in the fields and tags.
     */
    private static void transaction(long txid) {
        TraceContext ctx = new TraceContext();
        ctx.txid = txid;
        ctx.mtid = 7;
        ctx.custid = "c1";
        ctx.login = "alice";
        ctx.http_host = "shop.test";
        TraceContextManager.setLocalContext(ctx);
    }

    /**
     * Fails unless exactly one record was sent, and removes it so the next check starts from an
     * empty list.
     */
    private static LineLog onlySent() {
        assertEquals(1, LogTracer.sent.size());
        return LogTracer.sent.remove(0);
    }

    /**
     * Compares the appender field of each sent record, in order. With no arguments it asserts that
     * nothing was sent.
     */
    private static void assertSentBy(String... appenders) {
        List<Object> names = new ArrayList<Object>();
        for (LineLog line : LogTracer.sent) {
            names.add(line.fields.get("appender"));
        }
        assertEquals(Arrays.asList((Object[]) appenders), names);
        LogTracer.sent.clear();
    }

    @After
    public void endTransaction() {
        TraceContextManager.setLocalContext(null);
    }

    @Test
    public void eventCarriesTxidPropertyForLayouts() throws IOException {
        configure(ON + "log_append_trace_enabled=true", "A", appender("A", "PatternLayout"));
        transaction(42);
        log.info("paid");
        // With log_append_trace_enabled the txid 42 appears in the formatted line.
        assertEquals("42|paid", onlySent().content);
        // A txid of 0 leaves the property empty, giving "|free".
        transaction(0);
        log.info("free");
        assertEquals("|free", onlySent().content);

        // Without log_append_trace_enabled the property stays empty even inside transaction 42.
        configure(ON, "A", appender("A", "PatternLayout"));
        transaction(42);
        log.info("paid");
        assertEquals("|paid", onlySent().content);
    }

    @Test
    public void namedAppenderSendsFormattedLineForEachLayout() throws IOException {
        for (String layout : new String[] {"PatternLayout", "EnhancedPatternLayout", "SimpleLayout"}) {
            // Reconfigured on every pass, so each layout gets a fresh appender A and an empty sent
            // list.
            configure(ON, "A", appender("A", layout));
            log.warn("low stock");
            LineLog line = onlySent();
            assertEquals("AppLog", line.category);
            assertTrue(layout, line.content.contains("low stock"));
            assertEquals("WARN", line.tags.get("level"));
            assertEquals("A", line.fields.get("appender"));
            assertEquals(Thread.currentThread().getName(), line.fields.get("threadName"));
            assertEquals("app.orders", line.fields.get("loggerName"));
        }
    }

    @Test
    public void htmlLayoutGetsAppenderNameAndLazyFlushIsSentOnlyWithoutGating() throws IOException {
        String appenders = appender("H", "HTMLLayout") + appender("B", "PatternLayout")
                + "log4j.appender.B.ImmediateFlush=false\n";
        configure(ON, "H, B", appenders);
        log.info("quiet");
        // Under default settings only H is expected; B, with ImmediateFlush=false, sends nothing.
        assertSentBy("H");

        // Turning off the immediate-flush gate lets B send, and listing H in the ignore set stops
        // H.
        configure(ON + "trace_log4j_immediate_flush_enabled=false\nignore_log4j_appender_set=H", "H, B", appenders);
        log.info("loud");
        assertSentBy("B");
    }

    @Test
    public void appenderFiltersAndReload() throws IOException {
        String two = appender("stdout", "PatternLayout") + appender("A", "PatternLayout");
        configure("", "stdout, A", two);
        log.info("sink off");
        assertSentBy();

        configure(ON + "trace_log4j_stdout_enabled=false", "stdout, A", two);
        log.info("no stdout");
        assertSentBy("A");

        configure(ON + "trace_log4j_appender_enabled=false", "stdout, A", two);
        log.info("no appenders");
        assertSentBy();

        // The set holds commas, a space and empty entries. Only "A" must match, so both lines come
        // from stdout.
        configure(ON + "ignore_log4j_appender_set=other, A,,", "stdout, A", two);
        log.info("A ignored");
        log.info("A still ignored");
        assertSentBy("stdout", "stdout");

        // The reload clears the verdicts cached under the ignore set.
        configure(ON + "ignore_log4j_appender_set=", "stdout, A", two);
        log.info("both");
        assertSentBy("stdout", "A");
    }

    @Test
    public void contentTruncationStackAndTraceFields() throws IOException {
        configure(ON + "trace_log4j_limit_content_length=5\ntrace_log4j_stack_enabled=true\ntrace_log4j_stack_depth=2",
                "A", appender("A", "PatternLayout"));
        transaction(42);
        log.error("abcdefgh", new IllegalStateException("broken"));
        LineLog line = onlySent();
        String[] lines = line.content.split("\n");
        // "|abcdefgh" is 9 characters, hence orgContentLength 9. Its first 5, "|abcd", are kept
        // and " ...(truncated)" is appended.
        assertEquals("|abcd ...(truncated)", lines[0]);
        assertEquals("java.lang.IllegalStateException: broken", lines[1]);
        // Stack depth 2 is expected to give three content lines in all, the second being the
        // exception's own line.
        assertEquals(3, lines.length);
        assertTrue(line.truncated);
        assertEquals(9, line.orgContentLength);
        assertEquals("java.lang.IllegalStateException", line.tags.get("exception"));
        // The ids arrive as Long values, not Integer.
        assertEquals(42L, line.fields.get("@txid"));
        assertEquals(7L, line.fields.get("@mtid"));
        assertEquals("c1", line.fields.get("@custid"));
        assertEquals("alice", line.fields.get("@login"));
        assertEquals("shop.test", line.tags.get("httphost"));

        configure(ON + "trace_log4j_limit_content_length=5\nlogsink_limit_content_enabled=false\n"
                + "trace_log4j_stack_enabled=true\ntrace_log4j_stack_depth=-3\n"
                + "logsink_trace_enabled=false\nlogsink_trace_custid_enabled=false",
                "A", appender("A", "PatternLayout"));
        // Transaction 42 from the first half is still on this thread, so @txid and @mtid still
        // appear. LogTracer.addTraceTag reads its own switches, and logsink_trace_enabled=false
        // does not turn those off.
        log.error("abcdefgh", new IllegalStateException("broken"));
        line = onlySent();
        // With logsink_limit_content_enabled=false the length limit is ignored, and depth -3 is
        // expected to add no stack lines.
        assertEquals("|abcdefgh", line.content);
        assertFalse(line.truncated);
        // Fields is a TreeMap, so its keys come back sorted. The custid and login fields are
        // absent.
        assertEquals(Arrays.asList("@mtid", "@txid", "appender", "loggerName", "threadName"),
                new ArrayList<String>(line.fields.keySet()));
        assertFalse(line.tags.containsKey("httphost"));

        // Outside a transaction the event has no context and the thread none to add.
        TraceContextManager.setLocalContext(null);
        log.info("idle");
        // With the context cleared, no @txid field is expected.
        assertFalse(onlySent().fields.containsKey("@txid"));
    }
}
