package org.apache.log4j;

import org.apache.log4j.spi.LoggingEvent;

import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.log4j1.Log4jUtil;

/**
 * Woven into log4j's Category so the current trace context is attached to the event before
 * appenders run; OriginMethod.call() comes after so layouts can already read the "valvadex.txid"
 * property.
 */
@Weaving
public class Category {

    public void callAppenders(LoggingEvent event) {
        Log4jUtil.appendTraceToLog(event);

        OriginMethod.call();
    }
}
