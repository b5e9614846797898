/*
 * Mutable holder for three string ids, agentId, externalId and swcId, plus an int duplicatesCount
 * that stays 0 until set. There is no constructor with arguments, so every field is filled through
 * setters. toString prints all four values, with null ones shown as the text null.
 */
package com.garravan.irt.common.model.ctt;

public class TrackedObjectDuplicate {

    private String agentId;
    private String externalId;
    private String swcId;
    private int duplicatesCount;


    public String getAgentId() {
        return agentId;
    }

    public String getExternalId() {
        return externalId;
    }

    public String getSwcId() {
        return swcId;
    }

    public int getDuplicatesCount() {
        return duplicatesCount;
    }

    public void setAgentId(final String agentId) {
        this.agentId = agentId;
    }

    public void setExternalId(final String externalId) {
        this.externalId = externalId;
    }

    public void setSwcId(final String swcId) {
        this.swcId = swcId;
    }

    public void setDuplicatesCount(final int duplicatesCount) {
        this.duplicatesCount = duplicatesCount;
    }

    @Override
    public String toString() {
        return "TrackedObjectDuplicate(" +
                "agentId=" + getAgentId() +
                ", externalId=" + getExternalId() +
                ", swcId=" + getSwcId() +
                ", duplicatesCount=" + getDuplicatesCount() +
                ')';
    }
}
