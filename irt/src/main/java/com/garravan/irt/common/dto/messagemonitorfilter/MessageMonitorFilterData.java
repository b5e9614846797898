/*
 * Holds the criteria of a message monitor filter: agent, name, period, strategy, sender, receiver,
 * custom status, runtime artifacts and statuses. Lombok supplies getters and setters, and the
 * implicit no-argument constructor leaves every field null until it is set.
 */
package com.garravan.irt.common.dto.messagemonitorfilter;

import com.garravan.irt.common.model.MessageMonitorFilter;
import com.garravan.irt.common.model.enumeration.MessageMonitorFilterPeriod;
import com.garravan.irt.common.model.enumeration.MessageMonitorFilterStatus;
import com.garravan.irt.common.model.enumeration.MessageMonitorFilterStrategy;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.List;

@Getter
@Setter
@ToString
public class MessageMonitorFilterData {

    private String agentId;

    private String name;

    private MessageMonitorFilterPeriod period;

    private MessageMonitorFilterStrategy strategy;

    private String sender;

    private String receiver;

    private String customStatus;

    private List<MessageMonitorFilter.MessageMonitorRuntimeArtifact> artifacts;

    private List<MessageMonitorFilterStatus> statuses;
}
