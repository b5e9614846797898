/*
 * Groups message IDs under one owner ID and one agent ID.
 */
package com.garravan.irt.pro.dto.prodcomponent;

import lombok.ToString;

import java.util.HashSet;
import java.util.Set;

@ToString
public class MessagesInfo {

    private String ownerId;
    private String agentId;
    /**
     * A HashSet, so adding a duplicate ID has no effect and iteration order is unspecified.
     * Replacing it through setMessageIds keeps whatever set is passed.
     */
    private Set<String> messageIds = new HashSet<>();

    public String getOwnerId() {
        return this.ownerId;
    }

    public String getAgentId() {
        return this.agentId;
    }

    public Set<String> getMessageIds() {
        return this.messageIds;
    }

    public void setOwnerId(final String ownerId) {
        this.ownerId = ownerId;
    }

    public void setAgentId(final String agentId) {
        this.agentId = agentId;
    }

    public void setMessageIds(final Set<String> messageIds) {
        this.messageIds = messageIds;
    }
}
