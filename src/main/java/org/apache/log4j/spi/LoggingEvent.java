/*
 * Declares the log4j LoggingEvent members the agent reads. It adds a ctx field that carries the
 * trace context from Log4jUtil.appendTraceToLog to the later log-sink step.
 */
package org.apache.log4j.spi;

import org.apache.log4j.Level;

import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;

@Weaving
abstract public class LoggingEvent {
    /**
     * Null unless a local trace context existed when appendTraceToLog ran. When it is null,
     * attachTraceToLog falls back to LogTracer.addTraceTag.
     */
    public TraceContext ctx;
    public long timeStamp;
    abstract public Level getLevel();
    abstract public String getLoggerName();
    abstract public String getThreadName();
    abstract public ThrowableInformation getThrowableInformation();
    abstract public String[] getThrowableStrRep();
    abstract public void setProperty(String key, String value);
    abstract public String getProperty(String key);
    abstract public Object removeProperty(String key);
}
