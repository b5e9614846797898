/*
 * Holds the agent, name and id filters for a message monitor filter search within one
 * organization, and copies them into a new criteria through the one-argument constructor.
 */
package com.garravan.irt.common.dto.criteria;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.List;

@Getter
@Setter
@ToString
public class MessageMonitorFilterSearchCriteria extends AbstractEntitySearchCriteria {
    private String agentId;
    private String name;
    private List<String> ids;

    public MessageMonitorFilterSearchCriteria(String organizationId) {
        super(organizationId);
    }

    /**
     * The ids list is passed by reference, so the copy and the source share it, and a change to
     * the list through either shows in both.
     */
    public static MessageMonitorFilterSearchCriteria copyMessageMonitorFilterSearchCriteria(MessageMonitorFilterSearchCriteria oldMessageMonitorFilterSearchCriteria) {
        MessageMonitorFilterSearchCriteria newMessageMonitorFilterSearchCriteria = new MessageMonitorFilterSearchCriteria(oldMessageMonitorFilterSearchCriteria.getOrganizationId());
        newMessageMonitorFilterSearchCriteria.setAgentId(oldMessageMonitorFilterSearchCriteria.getAgentId());
        newMessageMonitorFilterSearchCriteria.setName(oldMessageMonitorFilterSearchCriteria.getName());
        newMessageMonitorFilterSearchCriteria.setIds(oldMessageMonitorFilterSearchCriteria.getIds());
        return newMessageMonitorFilterSearchCriteria;
    }
}
