/*
 * Request that carries integrated configurations to update for logging, each paired with a tracked
 * object id. Its type name and operation are fixed: getType() returns the logging constant and
 * getOperationType() always returns BI_AND_AM_LOGGING_ENABLED, whatever the list holds.
 */
package com.garravan.irt.pro.dto.prodcomponent;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.garravan.integration.directory.dto.IntegratedConfiguration750;

import java.util.ArrayList;
import java.util.List;

@JsonTypeName("UpdateLoggingConfigurationRequest")
public class UpdateLoggingConfigurationRequest extends ScenarioUpdateRequest {

    private List<IntegratedConfigurationWithTrackedObjectId> integratedConfigurationsToUpdate;

    /**
     * Created on first access, so the getter never returns null and callers may add to the
     * returned list in place; toString also triggers this creation.
     */
    public List<IntegratedConfigurationWithTrackedObjectId> getIntegratedConfigurationsToUpdate() {
        if (integratedConfigurationsToUpdate == null) {
            integratedConfigurationsToUpdate = new ArrayList<>();
        }
        return integratedConfigurationsToUpdate;
    }

    @Override
    @JsonIgnore
    public String getType() {
        return UPDATE_LOGGING_CONFIGURATION_REQUEST;
    }

    @Override
    public ScenarioUpdateRequest.OperationType getOperationType() {
        return ScenarioUpdateRequest.OperationType.BI_AND_AM_LOGGING_ENABLED;
    }

    public void setIntegratedConfigurationsToUpdate(final List<IntegratedConfigurationWithTrackedObjectId> integratedConfigurationsToUpdate) {
        this.integratedConfigurationsToUpdate = integratedConfigurationsToUpdate;
    }

    @Override
    public String toString() {
        return "UpdateLoggingConfigurationRequest(super=" + super.toString() + ", integratedConfigurationsToUpdate=" + this.getIntegratedConfigurationsToUpdate() + ")";
    }

    /**
     * Has no setters; the tracked object id and the configuration for it are fixed by the
     * constructor.
     */
    public static class IntegratedConfigurationWithTrackedObjectId {
        private String trackedObjectId;
        private IntegratedConfiguration750 integratedConfiguration;

        public IntegratedConfigurationWithTrackedObjectId(final String trackedObjectId, final IntegratedConfiguration750 integratedConfiguration) {
            this.trackedObjectId = trackedObjectId;
            this.integratedConfiguration = integratedConfiguration;
        }

        public String getTrackedObjectId() {
            return this.trackedObjectId;
        }

        public IntegratedConfiguration750 getIntegratedConfiguration() {
            return this.integratedConfiguration;
        }

        @Override
        public String toString() {
            return "UpdateLoggingConfigurationRequest.IntegratedConfigurationWithTrackedObjectId(trackedObjectId=" + this.getTrackedObjectId() + ", integratedConfiguration=" + this.getIntegratedConfiguration() + ")";
        }
    }
}
