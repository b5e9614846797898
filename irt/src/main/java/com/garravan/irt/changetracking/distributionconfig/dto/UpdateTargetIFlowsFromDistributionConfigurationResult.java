/*
 * Lombok-generated getters and setters wrap a progress result for a target-iFlow update, adding
 * the current stage, the request it started from and a per-configuration map of result entries.
 */
package com.garravan.irt.changetracking.distributionconfig.dto;

import com.garravan.irt.common.progress.AbstractProgressResult;
import lombok.Getter;
import lombok.Setter;

import java.util.Map;

@Getter
@Setter
public class UpdateTargetIFlowsFromDistributionConfigurationResult extends AbstractProgressResult {

    private Stage stage;
    private UpdateTargetIFlowsFromDistributionConfigurationsRequest initialRequest;
    /**
     * Keyed by distribution configuration id; values are whole result entries, not plain message
     * strings.
     */
    private Map<String, UpdateTargetIFlowsFromDistributionConfigurationResultEntry> distributionConfigurationIdToErrorMessageMap;

    /**
     * Lombok adds no constructor here, so this is the only way to build the result, and it hands
     * both ids to the parent class.
     */
    public UpdateTargetIFlowsFromDistributionConfigurationResult(String requestId, String organizationId) {
        super(requestId, organizationId);
    }

    /**
     * The order of these constants is only declaration order; nothing shown moves a result from
     * one stage to the next.
     */
    public enum Stage {
        PREPARING_DATA_FOR_TARGET_IFLOWS_UPDATING,
        INITIAL_SYNCHRONIZATION,
        UPDATING_TARGET_IFLOWS,
        POST_SYNCHRONIZATION,
        UPDATING_DISTRIBUTION_CONFIGURATION_MODEL,
        TARGET_IFLOWS_IS_UPDATED_SUCCESSFULLY,
        TARGET_IFLOWS_IS_UPDATED_SUCCESSFULLY_WITH_WARNINGS,
        UPDATING_TARGET_IFLOWS_FAILED
    }
}
