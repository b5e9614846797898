/*
 * Logback filter that denies events from loggers named with HazelcastSedaConsumer whose message
 * reports an inactive Hazelcast instance.
 */
package com.garravan.irt.framework.util;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.filter.Filter;
import ch.qos.logback.core.spi.FilterReply;

public class HazelcastInstanceIsNotActiveSedaConsumerFilter extends Filter<ILoggingEvent> {

    @Override
    public FilterReply decide(ILoggingEvent event) {
        if (event.getLoggerName().contains("HazelcastSedaConsumer")
                && event.getFormattedMessage().contains("Hazelcast instance is not active")
        ) {
            return FilterReply.DENY;
        } else {
            // ACCEPT, unlike NEUTRAL, skips any later filters for all other events.
            return FilterReply.ACCEPT;
        }
    }
}
