/*
 * Carries the parameters for either attaching an existing shared resource to an integration flow
 * or creating a new resource, and it implements Serializable. The two mode flags,
 * addToExistedResource and createNewResource, both start false. Nothing in the class stops them
 * from being both true or both false, so choosing between the two paths is left to the code that
 * reads them. Three more flags start with fixed defaults (prefix and automatic extension on,
 * synchronization off), which apply whenever a caller leaves them unset.
 */
package com.garravan.irt.common.dto.sharedresource;

import com.garravan.irt.common.model.Agent;

import java.io.Serializable;

public class CreateOrAddSharedResourceToIFlowRequest implements Serializable {

    /**
     * The flow, shared resource and resource ids all start null and are not checked here, so a
     * request can be built with any of them missing.
     */
    private String integrationFlowId;
    private String sharedResourceId;
    private String resourceId;

    /**
     * Both mode flags default to false, so a request built without calling either setter selects
     * neither mode.
     */
    private boolean addToExistedResource = false;
    private boolean createNewResource = false;
    /**
     * This name stays null unless set, and nothing here ties it to createNewResource being true.
     */
    private String newResourceName;

    private String sourcePiTrackedObjectId;

    /**
     * The flow name, package technical name and three group ids are plain strings with no defaults
     * or format checks. Their accessors use the IFlow spelling, as in getIFlowName and
     * getIFlowGroupId.
     */
    private String iFlowName;
    private String packageTechnicalName;
    private String iFlowGroupId;
    private String sharedResourceGroupId;
    private String resourceGroupId;

    private Agent agent;

    /**
     * These three initializers take effect on every instance made by the implicit no-argument
     * constructor. So a request whose flags were never set has useSharedPrefix true,
     * defineExtensionAutomatically true and synchronizeSharedResource false.
     */
    private boolean useSharedPrefix = true;
    private boolean defineExtensionAutomatically = true;
    private boolean synchronizeSharedResource = false;

    public String getIntegrationFlowId() {
        return integrationFlowId;
    }

    public String getSharedResourceId() {
        return sharedResourceId;
    }

    public String getResourceId() {
        return resourceId;
    }

    public boolean isAddToExistedResource() {
        return addToExistedResource;
    }

    public boolean isCreateNewResource() {
        return createNewResource;
    }

    public String getNewResourceName() {
        return newResourceName;
    }

    public String getSourcePiTrackedObjectId() {
        return sourcePiTrackedObjectId;
    }

    public String getIFlowName() {
        return iFlowName;
    }

    public String getPackageTechnicalName() {
        return packageTechnicalName;
    }

    public String getIFlowGroupId() {
        return iFlowGroupId;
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

    public boolean isUseSharedPrefix() {
        return useSharedPrefix;
    }

    public boolean isDefineExtensionAutomatically() {
        return defineExtensionAutomatically;
    }

    public boolean isSynchronizeSharedResource() {
        return synchronizeSharedResource;
    }

    public void setIntegrationFlowId(String integrationFlowId) {
        this.integrationFlowId = integrationFlowId;
    }

    public void setSharedResourceId(String sharedResourceId) {
        this.sharedResourceId = sharedResourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public void setAddToExistedResource(boolean addToExistedResource) {
        this.addToExistedResource = addToExistedResource;
    }

    public void setCreateNewResource(boolean createNewResource) {
        this.createNewResource = createNewResource;
    }

    public void setNewResourceName(String newResourceName) {
        this.newResourceName = newResourceName;
    }

    public void setSourcePiTrackedObjectId(String sourcePiTrackedObjectId) {
        this.sourcePiTrackedObjectId = sourcePiTrackedObjectId;
    }

    public void setIFlowName(String iFlowName) {
        this.iFlowName = iFlowName;
    }

    public void setPackageTechnicalName(String packageTechnicalName) {
        this.packageTechnicalName = packageTechnicalName;
    }

    public void setIFlowGroupId(String iFlowGroupId) {
        this.iFlowGroupId = iFlowGroupId;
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

    public void setUseSharedPrefix(boolean useSharedPrefix) {
        this.useSharedPrefix = useSharedPrefix;
    }

    public void setDefineExtensionAutomatically(boolean defineExtensionAutomatically) {
        this.defineExtensionAutomatically = defineExtensionAutomatically;
    }

    public void setSynchronizeSharedResource(boolean synchronizeSharedResource) {
        this.synchronizeSharedResource = synchronizeSharedResource;
    }

    /**
     * Lists every field, and prints agent through its own toString, so a logged request shows all
     * the ids, names and flags it carries.
     */
    @Override
    public String toString() {
        return "CreateOrAddSharedResourceToIFlowRequest(integrationFlowId=" + this.getIntegrationFlowId() + ", sharedResourceId=" + this.getSharedResourceId() + ", resourceId=" + this.getResourceId() + ", addToExistedResource=" + this.isAddToExistedResource() + ", createNewResource=" + this.isCreateNewResource() + ", newResourceName=" + this.getNewResourceName() + ", sourcePiTrackedObjectId=" + this.getSourcePiTrackedObjectId() + ", iFlowName=" + this.getIFlowName() + ", packageTechnicalName=" + this.getPackageTechnicalName() + ", iFlowGroupId=" + this.getIFlowGroupId() + ", sharedResourceGroupId=" + this.getSharedResourceGroupId() + ", resourceGroupId=" + this.getResourceGroupId() + ", agent=" + this.getAgent() + ", useSharedPrefix=" + this.isUseSharedPrefix() + ", defineExtensionAutomatically=" + this.isDefineExtensionAutomatically() + ", synchronizeSharedResource=" + this.isSynchronizeSharedResource() + ")";
    }
}
