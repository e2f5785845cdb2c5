/*
 * Extends log4j's PatternLayout.format. The text from OriginMethod.call() is returned as-is and is
 * also routed to Log4jUtil.processLogSink. The appender name and flush flag used for that are
 * fields written by WriterAppender.weaveLayout just before the appender formats an event.
 */
package org.apache.log4j;

import org.apache.log4j.spi.LoggingEvent;

import valvadex.agent.Logger;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.log4j1.Log4jUtil;
import valvadex.log4j1.WeaveConf;

@Weaving
abstract public class PatternLayout extends Layout {
    public String weaveAppenderName = null;

    public boolean weaveImmediateFlush;

    public String format(LoggingEvent event) {
        String out = (String) OriginMethod.call();
        processLogSink(out, event);

        return out;
    }

    private void processLogSink(String log, LoggingEvent event) {
        try{
            // This flag pair gates forwarding. If the global setting is false, everything is sent.
            // If it is true, only appenders that set immediateFlush are sent, and fields never set
            // by weaveLayout stay false and block forwarding.
            if(WeaveConf.trace_log4j_immediate_flush_enabled) {
                if(weaveImmediateFlush) {
                    Log4jUtil.processLogSink(weaveAppenderName, log, event);
                }
            } else {
                Log4jUtil.processLogSink(weaveAppenderName, log, event);
            }
        }catch (Throwable t){
            logError(t);
        }
    }

    static int errorCount = 10;

    private void logError(Throwable t) {
        try{
            // The static counter caps agent output at ten messages per class. The first five
            // errors are logged with stack traces, the next five as message only, and later ones
            // are silently dropped.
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
