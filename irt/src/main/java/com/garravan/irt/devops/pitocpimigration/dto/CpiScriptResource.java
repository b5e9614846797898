/*
 * Locates one script function by agent, agent system, script collection group and name, script
 * group and name, and function name. It is a plain mutable holder of seven strings, set through
 * the full constructor or the setters.
 */
package com.garravan.irt.devops.pitocpimigration.dto;

import java.io.Serializable;

/**
 * Does not override equals or hashCode, so two instances with identical fields are unequal and act
 * as distinct entries in hash collections.
 */
public class CpiScriptResource implements Serializable {

    private String agentId;
    private String agentSystemId;
    private String scriptCollectionGroupId;
    private String scriptCollectionName;
    private String scriptGroupId;
    private String scriptName;
    private String scriptFunctionName;

    /**
     * Takes seven Strings in this order, so swapped arguments still compile and silently misplace
     * values; call sites must follow exactly this order.
     */
    public CpiScriptResource(String agentId, String agentSystemId, String scriptCollectionGroupId, String scriptCollectionName,
                             String scriptGroupId, String scriptName, String scriptFunctionName) {
        this.agentId = agentId;
        this.agentSystemId = agentSystemId;
        this.scriptCollectionGroupId = scriptCollectionGroupId;
        this.scriptCollectionName = scriptCollectionName;
        this.scriptGroupId = scriptGroupId;
        this.scriptName = scriptName;
        this.scriptFunctionName = scriptFunctionName;
    }

    /**
     * Leaves all seven fields null until the setters fill them.
     */
    public CpiScriptResource() {
    }

    public String getAgentId() {
        return agentId;
    }

    public String getAgentSystemId() {
        return agentSystemId;
    }

    public String getScriptCollectionGroupId() {
        return scriptCollectionGroupId;
    }

    public String getScriptCollectionName() {
        return scriptCollectionName;
    }

    public String getScriptGroupId() {
        return scriptGroupId;
    }

    public String getScriptName() {
        return scriptName;
    }

    public String getScriptFunctionName() {
        return scriptFunctionName;
    }

    public void setAgentId(final String agentId) {
        this.agentId = agentId;
    }

    public void setAgentSystemId(final String agentSystemId) {
        this.agentSystemId = agentSystemId;
    }

    public void setScriptCollectionGroupId(final String scriptCollectionGroupId) {
        this.scriptCollectionGroupId = scriptCollectionGroupId;
    }

    public void setScriptCollectionName(final String scriptCollectionName) {
        this.scriptCollectionName = scriptCollectionName;
    }

    public void setScriptGroupId(final String scriptGroupId) {
        this.scriptGroupId = scriptGroupId;
    }

    public void setScriptName(final String scriptName) {
        this.scriptName = scriptName;
    }

    public void setScriptFunctionName(final String scriptFunctionName) {
        this.scriptFunctionName = scriptFunctionName;
    }

    @Override
    public String toString() {
        // Prints all seven fields through their getters, showing unset ones as null.
        return "CpiScriptResource(agentId=" + getAgentId() + ", agentSystemId=" + getAgentSystemId()
            + ", scriptCollectionGroupId=" + getScriptCollectionGroupId()
            + ", scriptCollectionName=" + getScriptCollectionName() + ", scriptGroupId=" + getScriptGroupId()
            + ", scriptName=" + getScriptName() + ", scriptFunctionName=" + getScriptFunctionName() + ")";
    }
}
