/*
 * Receives the filter, sort and paging settings for a list of integration objects and converts
 * them into an IntegrationObjectFilter for one organization. The JSON body binds in two ways.
 * Agent, platform and paging properties bind by their bean names, and the column filters bind
 * through upper-case keys such as SYSTEM_ID or DEPLOYED. A third group of typed fields, the object
 * type and adapter type lists and four Boolean flags, is marked JsonIgnore, so they hold values
 * only when Java code calls their setters. toIntegrationObjectFilter then forwards all of them,
 * raw strings and typed values alike, in one positional constructor call.
 */
package com.garravan.irt.rest.request;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.garravan.irt.common.dto.filter.IntegrationObjectFilter;
import com.garravan.irt.common.dto.filter.SortEntity;
import com.garravan.irt.common.model.enumeration.AdapterType;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.Platform;

import java.util.List;

public class IntegrationObjectFilterRequest {

    /**
     * Sorting and paging come in under their bean names; the list is kept by reference here, not
     * copied.
     */
    private List<SortEntity> sortEntities;

    /**
     * The counts are int, so a body that leaves them out gives 0 rather than null.
     */
    private int countOfObjectsOnPage;
    private int countOfSkippedObjects;

    /**
     * These agent-level filters have no annotation and bind by name; platform is an enum, which
     * Jackson reads from the constant's name by default.
     */
    private String agentId;
    private Platform platform;
    /**
     * The three flags are Boolean wrappers, so each can be null, true or false, and an omitted key
     * leaves null rather than false.
     */
    private Boolean deleted;
    private Boolean excludeVirtualAgents;
    private Boolean excludeNotSecuredAgents;

    /**
     * Each annotated filter below takes its JSON key from the annotation, not from the field name.
     * The key is repeated on the setter, so a key change has to be made in both places.
     */
    @JsonProperty("SYSTEM_ID")
    private String agentSystemId;
    @JsonProperty("OBJECT_TYPE")
    private String objectTypeShortTitle;
    @JsonProperty("SENDER_PARTY")
    private String senderParty;
    @JsonProperty("SENDER_COMPONENT")
    private String senderComponent;
    @JsonProperty("INT_NAME")
    private String interfaceName;
    @JsonProperty("INT_NS")
    private String interfaceNamespace;
    @JsonProperty("REC_PARTY")
    private String receiverParty;
    @JsonProperty("REC_COMPONENT")
    private String receiverComponent;
    @JsonProperty("PROCESSING_TYPE_SHORT_NAME")
    private String processingTypeShortName;
    /**
     * The sender channel adapter type arrives here as a single free-text name, separate from the
     * typed senderChannelAdapterTypes list further down.
     */
    @JsonProperty("SENDER_CHANNEL_ADAPTER_TYPE")
    private String senderChannelAdapterTypeName;
    @JsonProperty("SENDER_CHANNEL_MESSAGE_PROTOCOL")
    private String senderChannelMessageProtocol;
    /**
     * These three flags and DEPLOYED arrive as text, not booleans, so whatever string the client
     * sends is stored as it is. The Boolean fields further down are separate and are never derived
     * from these strings in this class.
     */
    @JsonProperty("HAS_IRT_MODULES")
    private String hasIrtModulesString;
    @JsonProperty("HAS_VALIDATION_ERRORS")
    private String hasValidationErrorsString;
    @JsonProperty("HAS_VALIDATION_WARNINGS")
    private String hasValidationWarningsString;
    /**
     * Package, technical name, displayed name, version and deployer are all free text passed
     * through unchanged.
     */
    @JsonProperty("PACKAGE_NAME")
    private String packageName;
    @JsonProperty("TECHNICAL_NAME")
    private String technicalName;
    @JsonProperty("DISPLAYED_NAME")
    private String displayedName;
    @JsonProperty("VERSION")
    private String version;
    @JsonProperty("DEPLOYED_BY")
    private String deployedBy;
    /**
     * STATUS is a plain string; no set of allowed values is enforced here.
     */
    @JsonProperty("STATUS")
    private String status;
    @JsonProperty("DEPLOYED")
    private String deployedString;

    /**
     * These are typed counterparts to the text filters. JsonIgnore on both field and setter keeps
     * request JSON from setting them, so they start null and only get a value when Java code calls
     * the setter before conversion.
     */
    @JsonIgnore
    private List<IntegrationObjectType> objectTypes;
    /**
     * Adapter types as enum values, unlike SENDER_CHANNEL_ADAPTER_TYPE, which carries one
     * free-text name.
     */
    @JsonIgnore
    private List<AdapterType> senderChannelAdapterTypes;
    /**
     * Boolean rather than boolean, so for each of these four flags null stays distinct from false.
     */
    @JsonIgnore
    private Boolean hasIrtModules;
    @JsonIgnore
    private Boolean hasValidationErrors;
    @JsonIgnore
    private Boolean hasValidationWarnings;
    @JsonIgnore
    private Boolean deployed;

    /**
     * Jackson creates the request through this constructor before applying the setters, so it has
     * to stay public and take no arguments.
     */
    public IntegrationObjectFilterRequest() {

    }

    /**
     * Passes 36 arguments to IntegrationObjectFilter by position. The order is the organization
     * id, the paging trio, the five agent filters, the twenty-one text filters, then the six
     * JsonIgnore values. Most neighbours are Strings or Booleans, so misplacing one still
     * compiles. Any new property must go into the slot that the filter's constructor declares for
     * it.
     */
    public IntegrationObjectFilter toIntegrationObjectFilter(String organizationId) {
        return new IntegrationObjectFilter(
            organizationId, sortEntities, countOfObjectsOnPage, countOfSkippedObjects, agentId, platform, deleted, excludeVirtualAgents, excludeNotSecuredAgents,
            agentSystemId, objectTypeShortTitle, senderParty, senderComponent, interfaceName, interfaceNamespace, receiverParty,
            receiverComponent, processingTypeShortName, senderChannelAdapterTypeName, senderChannelMessageProtocol, hasIrtModulesString, hasValidationErrorsString, hasValidationWarningsString, packageName, technicalName, displayedName,
            version, deployedBy, status, deployedString, objectTypes, senderChannelAdapterTypes, hasIrtModules, hasValidationErrors, hasValidationWarnings, deployed
        );
    }

    public List<SortEntity> getSortEntities() {
        return this.sortEntities;
    }

    public int getCountOfObjectsOnPage() {
        return this.countOfObjectsOnPage;
    }

    public int getCountOfSkippedObjects() {
        return this.countOfSkippedObjects;
    }

    public String getAgentId() {
        return this.agentId;
    }

    public Platform getPlatform() {
        return this.platform;
    }

    public Boolean getDeleted() {
        return this.deleted;
    }

    public Boolean getExcludeVirtualAgents() {
        return this.excludeVirtualAgents;
    }

    public Boolean getExcludeNotSecuredAgents() {
        return this.excludeNotSecuredAgents;
    }

    public String getAgentSystemId() {
        return this.agentSystemId;
    }

    public String getObjectTypeShortTitle() {
        return this.objectTypeShortTitle;
    }

    public String getSenderParty() {
        return this.senderParty;
    }

    public String getSenderComponent() {
        return this.senderComponent;
    }

    public String getInterfaceName() {
        return this.interfaceName;
    }

    public String getInterfaceNamespace() {
        return this.interfaceNamespace;
    }

    public String getReceiverParty() {
        return this.receiverParty;
    }

    public String getReceiverComponent() {
        return this.receiverComponent;
    }

    public String getProcessingTypeShortName() {
        return this.processingTypeShortName;
    }

    public String getSenderChannelAdapterTypeName() {
        return this.senderChannelAdapterTypeName;
    }

    public String getSenderChannelMessageProtocol() {
        return this.senderChannelMessageProtocol;
    }

    public String getHasIrtModulesString() {
        return this.hasIrtModulesString;
    }

    public String getHasValidationErrorsString() {
        return this.hasValidationErrorsString;
    }

    public String getHasValidationWarningsString() {
        return this.hasValidationWarningsString;
    }

    public String getPackageName() {
        return this.packageName;
    }

    public String getTechnicalName() {
        return this.technicalName;
    }

    public String getDisplayedName() {
        return this.displayedName;
    }

    public String getVersion() {
        return this.version;
    }

    public String getDeployedBy() {
        return this.deployedBy;
    }

    public String getStatus() {
        return this.status;
    }

    public String getDeployedString() {
        return this.deployedString;
    }

    public List<IntegrationObjectType> getObjectTypes() {
        return this.objectTypes;
    }

    public List<AdapterType> getSenderChannelAdapterTypes() {
        return this.senderChannelAdapterTypes;
    }

    public Boolean getHasIrtModules() {
        return this.hasIrtModules;
    }

    public Boolean getHasValidationErrors() {
        return this.hasValidationErrors;
    }

    public Boolean getHasValidationWarnings() {
        return this.hasValidationWarnings;
    }

    public Boolean getDeployed() {
        return this.deployed;
    }

    public void setSortEntities(final List<SortEntity> sortEntities) {
        this.sortEntities = sortEntities;
    }

    public void setCountOfObjectsOnPage(final int countOfObjectsOnPage) {
        this.countOfObjectsOnPage = countOfObjectsOnPage;
    }

    public void setCountOfSkippedObjects(final int countOfSkippedObjects) {
        this.countOfSkippedObjects = countOfSkippedObjects;
    }

    public void setAgentId(final String agentId) {
        this.agentId = agentId;
    }

    /**
     * Stores the enum as given, null included.
     */
    public void setPlatform(final Platform platform) {
        this.platform = platform;
    }

    public void setDeleted(final Boolean deleted) {
        this.deleted = deleted;
    }

    public void setExcludeVirtualAgents(final Boolean excludeVirtualAgents) {
        this.excludeVirtualAgents = excludeVirtualAgents;
    }

    public void setExcludeNotSecuredAgents(final Boolean excludeNotSecuredAgents) {
        this.excludeNotSecuredAgents = excludeNotSecuredAgents;
    }

    /**
     * The annotation repeats the field's key, so this setter is bound under SYSTEM_ID rather than
     * the bean name agentSystemId.
     */
    @JsonProperty("SYSTEM_ID")
    public void setAgentSystemId(final String agentSystemId) {
        this.agentSystemId = agentSystemId;
    }

    @JsonProperty("OBJECT_TYPE")
    public void setObjectTypeShortTitle(final String objectTypeShortTitle) {
        this.objectTypeShortTitle = objectTypeShortTitle;
    }

    @JsonProperty("SENDER_PARTY")
    public void setSenderParty(final String senderParty) {
        this.senderParty = senderParty;
    }

    @JsonProperty("SENDER_COMPONENT")
    public void setSenderComponent(final String senderComponent) {
        this.senderComponent = senderComponent;
    }

    @JsonProperty("INT_NAME")
    public void setInterfaceName(final String interfaceName) {
        this.interfaceName = interfaceName;
    }

    @JsonProperty("INT_NS")
    public void setInterfaceNamespace(final String interfaceNamespace) {
        this.interfaceNamespace = interfaceNamespace;
    }

    @JsonProperty("REC_PARTY")
    public void setReceiverParty(final String receiverParty) {
        this.receiverParty = receiverParty;
    }

    @JsonProperty("REC_COMPONENT")
    public void setReceiverComponent(final String receiverComponent) {
        this.receiverComponent = receiverComponent;
    }

    @JsonProperty("PROCESSING_TYPE_SHORT_NAME")
    public void setProcessingTypeShortName(final String processingTypeShortName) {
        this.processingTypeShortName = processingTypeShortName;
    }

    @JsonProperty("SENDER_CHANNEL_ADAPTER_TYPE")
    public void setSenderChannelAdapterTypeName(final String senderChannelAdapterTypeName) {
        this.senderChannelAdapterTypeName = senderChannelAdapterTypeName;
    }

    @JsonProperty("SENDER_CHANNEL_MESSAGE_PROTOCOL")
    public void setSenderChannelMessageProtocol(final String senderChannelMessageProtocol) {
        this.senderChannelMessageProtocol = senderChannelMessageProtocol;
    }

    /**
     * Stores the text exactly as sent and does not touch hasIrtModules, which only its own setter
     * changes.
     */
    @JsonProperty("HAS_IRT_MODULES")
    public void setHasIrtModulesString(final String hasIrtModulesString) {
        this.hasIrtModulesString = hasIrtModulesString;
    }

    @JsonProperty("HAS_VALIDATION_ERRORS")
    public void setHasValidationErrorsString(final String hasValidationErrorsString) {
        this.hasValidationErrorsString = hasValidationErrorsString;
    }

    @JsonProperty("HAS_VALIDATION_WARNINGS")
    public void setHasValidationWarningsString(final String hasValidationWarningsString) {
        this.hasValidationWarningsString = hasValidationWarningsString;
    }

    @JsonProperty("PACKAGE_NAME")
    public void setPackageName(final String packageName) {
        this.packageName = packageName;
    }

    @JsonProperty("TECHNICAL_NAME")
    public void setTechnicalName(final String technicalName) {
        this.technicalName = technicalName;
    }

    @JsonProperty("DISPLAYED_NAME")
    public void setDisplayedName(final String displayedName) {
        this.displayedName = displayedName;
    }

    @JsonProperty("VERSION")
    public void setVersion(final String version) {
        this.version = version;
    }

    @JsonProperty("DEPLOYED_BY")
    public void setDeployedBy(final String deployedBy) {
        this.deployedBy = deployedBy;
    }

    @JsonProperty("STATUS")
    public void setStatus(final String status) {
        this.status = status;
    }

    @JsonProperty("DEPLOYED")
    public void setDeployedString(final String deployedString) {
        this.deployedString = deployedString;
    }

    /**
     * JsonIgnore on the setter as well as the field stops any objectTypes key in the body from
     * reaching this list.
     */
    @JsonIgnore
    public void setObjectTypes(final List<IntegrationObjectType> objectTypes) {
        this.objectTypes = objectTypes;
    }

    @JsonIgnore
    public void setSenderChannelAdapterTypes(final List<AdapterType> senderChannelAdapterTypes) {
        this.senderChannelAdapterTypes = senderChannelAdapterTypes;
    }

    /**
     * Sets only the typed flag. The text and Boolean forms stay independent of each other, and
     * both are handed to the filter.
     */
    @JsonIgnore
    public void setHasIrtModules(final Boolean hasIrtModules) {
        this.hasIrtModules = hasIrtModules;
    }

    @JsonIgnore
    public void setHasValidationErrors(final Boolean hasValidationErrors) {
        this.hasValidationErrors = hasValidationErrors;
    }

    @JsonIgnore
    public void setHasValidationWarnings(final Boolean hasValidationWarnings) {
        this.hasValidationWarnings = hasValidationWarnings;
    }

    @JsonIgnore
    public void setDeployed(final Boolean deployed) {
        this.deployed = deployed;
    }

    /**
     * Lists all 35 properties through their getters, text and typed forms side by side, with null
     * values printed as null.
     */
    @Override
    public String toString() {
        return "IntegrationObjectFilterRequest(sortEntities=" + this.getSortEntities() + ", countOfObjectsOnPage=" + this.getCountOfObjectsOnPage() + ", countOfSkippedObjects=" + this.getCountOfSkippedObjects() + ", agentId=" + this.getAgentId() + ", platform=" + this.getPlatform() + ", deleted=" + this.getDeleted() + ", excludeVirtualAgents=" + this.getExcludeVirtualAgents() + ", excludeNotSecuredAgents=" + this.getExcludeNotSecuredAgents() + ", agentSystemId=" + this.getAgentSystemId() + ", objectTypeShortTitle=" + this.getObjectTypeShortTitle() + ", senderParty=" + this.getSenderParty() + ", senderComponent=" + this.getSenderComponent() + ", interfaceName=" + this.getInterfaceName() + ", interfaceNamespace=" + this.getInterfaceNamespace() + ", receiverParty=" + this.getReceiverParty() + ", receiverComponent=" + this.getReceiverComponent() + ", processingTypeShortName=" + this.getProcessingTypeShortName() + ", senderChannelAdapterTypeName=" + this.getSenderChannelAdapterTypeName() + ", senderChannelMessageProtocol=" + this.getSenderChannelMessageProtocol() + ", hasIrtModulesString=" + this.getHasIrtModulesString() + ", hasValidationErrorsString=" + this.getHasValidationErrorsString() + ", hasValidationWarningsString=" + this.getHasValidationWarningsString() + ", packageName=" + this.getPackageName() + ", technicalName=" + this.getTechnicalName() + ", displayedName=" + this.getDisplayedName() + ", version=" + this.getVersion() + ", deployedBy=" + this.getDeployedBy() + ", status=" + this.getStatus() + ", deployedString=" + this.getDeployedString() + ", objectTypes=" + this.getObjectTypes() + ", senderChannelAdapterTypes=" + this.getSenderChannelAdapterTypes() + ", hasIrtModules=" + this.getHasIrtModules() + ", hasValidationErrors=" + this.getHasValidationErrors() + ", hasValidationWarnings=" + this.getHasValidationWarnings() + ", deployed=" + this.getDeployed() + ")";
    }
}
