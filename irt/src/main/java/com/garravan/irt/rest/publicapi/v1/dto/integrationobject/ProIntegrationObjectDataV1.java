/*
 * Extra metadata for PRO integration objects, produced by the struct mapper from the model's
 * `ProIntegrationObjectData` inside `IntegrationObjectV1.fromIntegrationObject`. It pairs the
 * interface header with validation and module flags and with scenario details. Those scenario
 * details are the same values a search request can filter on through its header and scenario ids.
 * The three flags are primitives, so unset values read as `false`.
 */
package com.garravan.irt.rest.publicapi.v1.dto.integrationobject;

import com.garravan.irt.common.model.enumeration.ProcessingType;

import io.swagger.v3.oas.annotations.media.Schema;

public class ProIntegrationObjectDataV1 {

    /**
     * `IntegrationObjectV1.proObjectDataId` is documented as a link to this entity, so the two ids
     * are expected to match.
     */
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private String id;

    /**
     * Same header type as used in search requests, so a header read from a response can be sent
     * back as a search filter.
     */
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private MessageHeaderIDV1 header;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
        description = "Whether at least one IRT Agent module or SAP Log module added to communication channel's module chain")
    private boolean hasIrtModules;

    /**
     * Errors and warnings are separate flags; an object can report warnings without errors.
     */
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "True if the integration scenario has validation errors")
    private boolean hasValidationErrors;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "True if the integration scenario has validation warnings")
    private boolean hasValidationWarnings;

    /**
     * Optional fields with no schema constraints; they are null when the source model has no
     * value.
     */
    private String trackedObjectId;
    private String integrationFlowTitle;
    private ProcessingType scenarioProcessingType;

    /**
     * May be null when synchronization did not set it; the search request's `scenarioIds` filter
     * compares against values of this kind.
     */
    @Schema(description = "For ICO this is a string \"dir://ICO/<ico id retrieved from getIntegrationFlows WS>\", " +
        "for IFlow this is a string \"dir://IFLOW/<iflow name retrieved from getIntegrationFlows WS>\". " +
        "Scenario id is critical for noninvasive messages logging approaches (SAP Log Module, ICO Logging). " +
        "If it's not initialized during synchronization, polling for these approaches won't work")
    private String scenarioId;

    public String getId() {
        return this.id;
    }

    public MessageHeaderIDV1 getHeader() {
        return this.header;
    }

    /**
     * Keeps the `is` prefix in front of a name that already starts with `has`. Under bean naming
     * the prefix is dropped, so the exposed property is `hasIrtModules`.
     */
    public boolean isHasIrtModules() {
        return this.hasIrtModules;
    }

    public boolean isHasValidationErrors() {
        return this.hasValidationErrors;
    }

    public boolean isHasValidationWarnings() {
        return this.hasValidationWarnings;
    }

    public String getTrackedObjectId() {
        return this.trackedObjectId;
    }

    public String getIntegrationFlowTitle() {
        return this.integrationFlowTitle;
    }

    public ProcessingType getScenarioProcessingType() {
        return this.scenarioProcessingType;
    }

    public String getScenarioId() {
        return this.scenarioId;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public void setHeader(final MessageHeaderIDV1 header) {
        this.header = header;
    }

    public void setHasIrtModules(final boolean hasIrtModules) {
        this.hasIrtModules = hasIrtModules;
    }

    public void setHasValidationErrors(final boolean hasValidationErrors) {
        this.hasValidationErrors = hasValidationErrors;
    }

    public void setHasValidationWarnings(final boolean hasValidationWarnings) {
        this.hasValidationWarnings = hasValidationWarnings;
    }

    public void setTrackedObjectId(final String trackedObjectId) {
        this.trackedObjectId = trackedObjectId;
    }

    public void setIntegrationFlowTitle(final String integrationFlowTitle) {
        this.integrationFlowTitle = integrationFlowTitle;
    }

    public void setScenarioProcessingType(final ProcessingType scenarioProcessingType) {
        this.scenarioProcessingType = scenarioProcessingType;
    }

    public void setScenarioId(final String scenarioId) {
        this.scenarioId = scenarioId;
    }

    /**
     * Lists every field; the header is printed through `MessageHeaderIDV1.toString`.
     */
    public String toString() {
        return "ProIntegrationObjectDataV1(id=" + this.getId() + ", header=" + this.getHeader() + ", hasIrtModules=" + this.isHasIrtModules() + ", hasValidationErrors=" + this.isHasValidationErrors() + ", hasValidationWarnings=" + this.isHasValidationWarnings() + ", trackedObjectId=" + this.getTrackedObjectId() + ", integrationFlowTitle=" + this.getIntegrationFlowTitle() + ", scenarioProcessingType=" + this.getScenarioProcessingType() + ", scenarioId=" + this.getScenarioId() + ")";
    }
}
