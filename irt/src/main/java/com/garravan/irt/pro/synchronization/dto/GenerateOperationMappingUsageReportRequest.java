/*
 * Carries an organization id, an agent id and a raw byte array of message statistics for a usage
 * report request. The setter stores the array as given and the getter returns that same reference.
 * toString prints every byte through Arrays.toString, so a large payload makes a long string.
 */
package com.garravan.irt.pro.synchronization.dto;

import java.util.Arrays;

public class GenerateOperationMappingUsageReportRequest {

    private String organizationId;

    private String agentId;

    private byte[] messagesStatistic;

    public String getOrganizationId() {
        return organizationId;
    }

    public String getAgentId() {
        return agentId;
    }

    public byte[] getMessagesStatistic() {
        return messagesStatistic;
    }

    public void setOrganizationId(final String organizationId) {
        this.organizationId = organizationId;
    }

    public void setAgentId(final String agentId) {
        this.agentId = agentId;
    }

    public void setMessagesStatistic(final byte[] messagesStatistic) {
        this.messagesStatistic = messagesStatistic;
    }

    public String toString() {
        return "GenerateOperationMappingUsageReportRequest(organizationId=" + this.getOrganizationId() + ", agentId=" + this.getAgentId() + ", messagesStatistic=" + Arrays.toString(this.getMessagesStatistic()) + ")";
    }
}
