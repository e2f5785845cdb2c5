/*
 * Turns log4j events into LineLog records for the log sink. appendTraceToLog runs before appenders
 * and stores the thread's trace context, plus a "valvadex.txid" property, on the event. Later,
 * each woven layout passes its formatted text to processLogSink. That method asks shouldTraceLog
 * whether the appender qualifies, caching the answer per appender-name hash. It then builds tags,
 * fields and content, adds trace ids from the stored context, and sends the record through
 * LogTracer. WeaveConf clears the shared cache whenever configuration changes.
 */
package valvadex.log4j1;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.spi.LoggingEvent;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfLogSink;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.logsink.LineLog;
import valvadex.logsink.fw.LogTracer;
import valvadex.util.HashUtil;
import valvadex.util.IntKeyLinkedMap;

public class Log4jUtil {
    /**
     * Maps the hash of an appender name to the last send/skip decision. It is emptied by WeaveConf
     * on reconfiguration so new settings take effect.
     */
    public static IntKeyLinkedMap<Boolean> appenderTraceCacheMap = new IntKeyLinkedMap<Boolean>();

    private static int hashStdOut = HashUtil.hash("stdout");

    public static void appendTraceToLog(LoggingEvent event) {
        if(event==null) {
            return;
        }
        try {
            TraceContext ctx = TraceContextManager.getLocalContext();
            if (ctx != null) {
                // A txid of 0 means there is no transaction, so the property is skipped. The
                // context is still stored on the event whether or not the property flag is
                // enabled.
                if (ConfLogSink.log_append_trace_enabled && ctx.txid != 0) {
                    event.setProperty("valvadex.txid", String.valueOf(ctx.txid));
                }
                event.ctx = ctx;
            }
        }catch (Throwable t){
            logError(t);
        }
    }


    public static boolean shouldTraceLog(String appenderName, String log, LoggingEvent event) {
        if (!ConfLogSink.logsink_enabled) {
            return false;
        }
        // Layouts not attached through a named WriterAppender arrive here with a null name and are
        // always sent while the log sink is on.
        if (appenderName == null || appenderName.length() == 0) {
            return true;
        }

        if (appenderTraceCacheMap == null){
            appenderTraceCacheMap = new IntKeyLinkedMap<Boolean>();
        }
        Boolean cachedTraceAppender = appenderTraceCacheMap.get(HashUtil.hash(appenderName));
        if (cachedTraceAppender != null) {
            return cachedTraceAppender.booleanValue();
        }

        int appenderHash = HashUtil.hash(appenderName);
        // The stdout rule runs before the appender switch, so "stdout" is cached as skipped even
        // when appender tracing is on.
        if (!WeaveConf.trace_log4j_stdout_enabled && appenderHash == hashStdOut) {
            appenderTraceCacheMap.put(appenderHash, false);
            return false;
        }

        // This result is not cached, so the switch is re-read on every call until it turns on.
        if (!WeaveConf.trace_log4j_appender_enabled) {
            return false;
        }

        // The empty flag avoids set lookups when no ignore list is configured. A listed appender
        // is cached as skipped.
        if (!WeaveConf._empty_ignore_log4j_appender_set && WeaveConf.ignore_log4j_appender_set.contains(appenderHash)) {
            appenderTraceCacheMap.put(appenderHash, false);
            return false;
        }
        appenderTraceCacheMap.put(appenderHash, true);
        return true;
    }

    public static void processLogSink(String appenderName, String log, LoggingEvent event) {
        if (!shouldTraceLog(appenderName, log, event)) {
            return;
        }
        LineLog lineLog = new LineLog();
        Map<String, String> tags = new HashMap<String, String>();
        Map<String, String> fields = new HashMap<String, String>();

        lineLog.time = event.timeStamp;
        if (event.getLevel() != null) {
            tags.put("level", event.getLevel().toString());
        }
        if (appenderName != null) {
            fields.put("appender", appenderName);
        }
        if (event.getThreadName() != null) {
            fields.put("threadName", event.getThreadName());
        }
        if (event.getLoggerName() != null) {
            fields.put("loggerName", event.getLoggerName());
        }

        StringBuilder sb = new StringBuilder();

        String content = null;
        int orgContentLength = 0;
        if (log != null) {
            orgContentLength = log.length();
            // Example: with a limit of 10, a 25-character line becomes its first 10 characters
            // plus " ...(truncated)", and orgContentLength is recorded as 25.
            if (ConfLogSink.logsink_limit_content_enabled && orgContentLength > WeaveConf.trace_log4j_limit_content_length) {
                content = log.substring(0, WeaveConf.trace_log4j_limit_content_length) + " ...(truncated)";
                lineLog.truncated = true;
                lineLog.orgContentLength = orgContentLength;
            } else {
                content = log;
            }
            if (content.length() > 0) {
                sb.append(content);
            }
        }
        // exception
        if (event.getThrowableInformation() != null) {
            Throwable thr = event.getThrowableInformation().getThrowable();
            if (thr != null) {
                tags.put("exception", thr.getClass().getName());
                if (WeaveConf.trace_log4j_stack_enabled) {
                    String[] extendedStackTraceElements = event.getThrowableStrRep();
                    // Example: a depth of 50 with 12 stack lines appends a newline followed by all
                    // 12 lines, each ending in "\n". A depth of 0 appends nothing.
                    if (WeaveConf.trace_log4j_stack_depth > 0) {
                        int len = Math.min(WeaveConf.trace_log4j_stack_depth, extendedStackTraceElements.length);
                        sb.append("\n");
                        for (int i = 0; i < len; i++) {
                            sb.append(extendedStackTraceElements[i]);
                            sb.append("\n");
                        }
                    }
                }
            }
        }

        lineLog.category = "AppLog";
        lineLog.content = sb.toString();
        lineLog.fields.putStringMapAll(fields);
        lineLog.tags.putStringMapAll(tags);
        attachTraceToLog(lineLog, event);
        LogTracer.send(lineLog);
    }

    private static void attachTraceToLog(LineLog lineLog, LoggingEvent event) {
        if(event==null || lineLog==null){
            return;
        }
        // A context captured on the event wins. Without one, trace tags come from
        // LogTracer.addTraceTag instead.
        if (event.ctx != null) {
            if (ConfLogSink.logsink_trace_txid_enabled && event.ctx.txid != 0) {
                lineLog.fields.put("@txid", event.ctx.txid);
            }
            if (ConfLogSink.logsink_trace_mtid_enabled && event.ctx.mtid != 0) {
                lineLog.fields.put("@mtid", event.ctx.mtid);
            }
            if (ConfLogSink.logsink_trace_custid_enabled && event.ctx.custid != null
                    && event.ctx.custid.length() > 0) {
                lineLog.fields.put("@custid", event.ctx.custid);
            }
            // Login and http host also need the general logsink_trace_enabled switch, and the host
            // is stored as a tag rather than a field.
            if (ConfLogSink.logsink_trace_enabled) {
                if (ConfLogSink.logsink_trace_login_enabled && event.ctx.login != null) {
                    lineLog.fields.put("@login", event.ctx.login);
                }
                if (ConfLogSink.logsink_trace_httphost_enabled && event.ctx.http_host != null) {
                    lineLog.tags.put("httphost", event.ctx.http_host);
                }
            }
        } else {
            LogTracer.addTraceTag(lineLog);
        }
    }
    
    /**
     * Counts down on each caught error: 10 to 6 print the throwable, 5 to 1 print only its
     * message, and after that nothing is printed.
     */
    static int errorCount = 10;

    private static void logError(Throwable t) {
        try{
            if(errorCount > 5) {
                Logger.println("log4j-1", t);
            } else if(errorCount > 0) {
                Logger.println("log4j-1", t.getMessage());
            }
            errorCount--;
        } catch(Throwable e) {
        }
    }

}
