/*
 * Mutable carrier for one detected agent version change: build version type, version string, agent
 * id and detection time, each read and written through a plain getter and setter with no checks.
 */
package com.garravan.irt.service.agenthistory.dto;

import com.garravan.irt.common.model.agenthistory.BuildVersionType;

import java.util.Date;

public class AgentVersionChangeInfoDto {

    private BuildVersionType buildVersionType;

    private String version;

    private String agentId;

    /**
     * The setter stores the given Date reference and the getter returns that same object, so
     * changing it outside also changes this DTO.
     */
    private Date detectedAt;

    public BuildVersionType getBuildVersionType() {
        return buildVersionType;
    }

    public String getVersion() {
        return version;
    }

    public String getAgentId() {
        return agentId;
    }

    public Date getDetectedAt() {
        return detectedAt;
    }

    public void setBuildVersionType(BuildVersionType buildVersionType) {
        this.buildVersionType = buildVersionType;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setAgentId(String agentId) {
        this.agentId = agentId;
    }

    public void setDetectedAt(Date detectedAt) {
        this.detectedAt = detectedAt;
    }
}
