/*
 * Profile kinds a migration can be built with, plus a check that groups two of them.
 */
package com.garravan.irt.devops.pitocpimigration.dto;

/**
 * Enum of profile types.
 */
public enum ProfileType {
    SINGLE_PROCESS,
    LOCAL_PROCESSES,
    B2B_SCENARIO,
    PIPELINE_INBOUND,
    PIPELINE_OUTBOUND,
    PIPELINE_INBOUND_CONVERSION,
    PIPELINE_ALL;

    /**
     * Returns false for null, since equals is called on the constants.
     */
    public static boolean isB2bScenarioOrPipelineOutbound(ProfileType profileType) {
        return B2B_SCENARIO.equals(profileType) || PIPELINE_OUTBOUND.equals(profileType);
    }
}
