/*
 * Intercepts log4j's WriterAppender.subAppend to prepare each event before it is written. The
 * appender first copies its name and immediateFlush setting into its layout, if that layout is one
 * of the four woven layout classes. It then attaches the thread's trace context to the event, and
 * only after that calls OriginMethod.call(). Any formatting done inside that call therefore
 * already sees both the layout fields and the trace property.
 */
package org.apache.log4j;

import org.apache.log4j.spi.LoggingEvent;

import valvadex.agent.Logger;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.log4j1.Log4jUtil;

@Weaving
public abstract class WriterAppender extends AppenderSkeleton {

    /**
     * Declared so weaveLayout can read log4j's immediateFlush flag; it is copied into
     * weaveImmediateFlush on every append.
     */
    protected boolean immediateFlush = true;

    protected void subAppend(LoggingEvent event) {
        // The order matters: the layout fields and the event context must be set before
        // OriginMethod.call(), or the first formatted line would carry no appender name and the
        // layout's flush check would see false.
        weaveLayout();
        appendTraceToLog(event);
        OriginMethod.call();
    }

    private void weaveLayout(){
        try{
            // Unnamed appenders leave the layout's weaveAppenderName null.
            // Log4jUtil.shouldTraceLog treats a null or empty name as "send", without any cache or
            // ignore-list check.
            if(this.name!=null && this.name.length()>0){
                if(this.layout instanceof PatternLayout){
                    ((PatternLayout) this.layout).weaveAppenderName = this.name;
                    ((PatternLayout) this.layout).weaveImmediateFlush = this.immediateFlush;
                }else if(this.layout instanceof EnhancedPatternLayout){
                    ((EnhancedPatternLayout) this.layout).weaveAppenderName = this.name;
                    ((EnhancedPatternLayout) this.layout).weaveImmediateFlush = this.immediateFlush;
                }else if(this.layout instanceof SimpleLayout){
                    ((SimpleLayout) this.layout).weaveAppenderName = this.name;
                    ((SimpleLayout) this.layout).weaveImmediateFlush = this.immediateFlush;
                }else if(this.layout instanceof HTMLLayout){
                    ((HTMLLayout) this.layout).weaveAppenderName = this.name;
                    ((HTMLLayout) this.layout).weaveImmediateFlush = this.immediateFlush;
                }
            }
        }catch (Throwable t){
            // Errors are logged and swallowed so the append still proceeds to OriginMethod.call().
            logError(t);
        }
    }

    private void appendTraceToLog(LoggingEvent event) {
        Log4jUtil.appendTraceToLog(event);

    }

    static int errorCount = 10;

    private void logError(Throwable t) {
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
