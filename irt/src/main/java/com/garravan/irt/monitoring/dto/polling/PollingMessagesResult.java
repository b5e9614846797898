/*
 * Carries the outcome of one polling run: the monitor that was polled, the agent it went through,
 * and the resulting new last-polling date. Lombok generates the getters, setters and toString.
 */
package com.garravan.irt.monitoring.dto.polling;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.monitoring.IntegrationObjectMonitor;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class PollingMessagesResult {

    protected IntegrationObjectMonitor integrationObjectMonitor;
    protected Agent agent;
    /**
     * Only holds the value given to the constructor or a setter; this class never computes it.
     */
    protected Date newLastPollingDate;

    public PollingMessagesResult(
        final IntegrationObjectMonitor integrationObjectMonitor,
        final Agent agent,
        final Date newLastPollingDate
    ) {
        this.integrationObjectMonitor = integrationObjectMonitor;
        this.agent = agent;
        this.newLastPollingDate = newLastPollingDate;
    }
}
