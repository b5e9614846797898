/*
 * Carries the parameters for updating a shared resource: the resource id, the integration flow
 * name and package technical name, two group ids and an agent. It implements Serializable and has
 * only accessors, with no validation. Unlike the create-or-add request, it has no mode or option
 * flags, so every field starts null until its setter is called.
 */
package com.garravan.irt.common.dto.sharedresource;

import com.garravan.irt.common.model.Agent;

import java.io.Serializable;

public class UpdateSharedResourceRequest implements Serializable {

    /**
     * The id of the resource to update; it is not checked here, so a request can be built with it
     * null.
     */
    private String resourceId;

    private String iFlowName;
    private String packageTechnicalName;
    private String sharedResourceGroupId;
    private String resourceGroupId;

    private Agent agent;

    public String getResourceId() {
        return resourceId;
    }

    public String getIFlowName() {
        return iFlowName;
    }

    public String getPackageTechnicalName() {
        return packageTechnicalName;
    }

    public String getSharedResourceGroupId() {
        return sharedResourceGroupId;
    }

    public String getResourceGroupId() {
        return resourceGroupId;
    }

    public Agent getAgent() {
        return agent;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public void setIFlowName(String iFlowName) {
        this.iFlowName = iFlowName;
    }

    public void setPackageTechnicalName(String packageTechnicalName) {
        this.packageTechnicalName = packageTechnicalName;
    }

    public void setSharedResourceGroupId(String sharedResourceGroupId) {
        this.sharedResourceGroupId = sharedResourceGroupId;
    }

    public void setResourceGroupId(String resourceGroupId) {
        this.resourceGroupId = resourceGroupId;
    }

    public void setAgent(Agent agent) {
        this.agent = agent;
    }

    /**
     * Prints every field, including agent through its own toString, so a logged request shows all
     * the identifiers it carries.
     */
    @Override
    public String toString() {
        return "UpdateSharedResourceRequest(resourceId=" + this.getResourceId() + ", iFlowName=" + this.getIFlowName() + ", packageTechnicalName=" + this.getPackageTechnicalName() + ", sharedResourceGroupId=" + this.getSharedResourceGroupId() + ", resourceGroupId=" + this.getResourceGroupId() + ", agent=" + this.getAgent() + ")";
    }
}
