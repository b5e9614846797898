/*
 * Holds shared string constants for the mig update process: endpoint URIs, key names, log labels
 * and message templates. It is never instantiated.
 */
package com.garravan.irt.changetracking.migupdateprocess.constants;

public final class MigUpdateConstants {

    /**
     * The seda: and direct: prefixes are Apache Camel endpoint URIs. purgeWhenStopping=true makes
     * a seda queue drop pending messages when it stops.
     */
    public static final String EXECUTE_MIG_ENABLE_ALL_ELEMENTS_ROUTE = "seda:executeEnableAllElements?purgeWhenStopping=true";
    public static final String FINISH_MIG_UPDATE_WITH_FAILURE_ROUTE = "direct:finishMigUpdateProcessAfterUnexpectedFailure";
    public static final String FINISH_MIG_UPDATE_ROUTE = "seda:finishMigUpdate?purgeWhenStopping=true";
    public static final String START_POST_SYNC_LABEL = "Start post-synchronization for TPM objects";
    public static final String START_INIT_SYNC_LABEL = "Proceed to start initial synchronization for TPM objects";
    public static final String AGENT_ID = "agentId";
    public static final String SYNCHRONIZATION_REQUEST = "synchronizationRequest";
    public static final String ORGANIZATION_ID = "organizationId";
    public static final String REQUEST_ID = "requestId";
    /**
     * Format template with two %s slots: the synchronization id first, then the failure reason.
     */
    public static final String SYNC_FAILED_LABEL = "Synchronization with id %s failed: %s";
    public static final String REQUEST_ID_IS_NULL = "Request id is null";
    /**
     * Both templates take the requestId as their only %s argument.
     */
    public static final String MIG_UPDATE_PROCESS_NOT_PRESENT = "migUpdateProcess with requestId %s doesnt exist";
    public static final String MIG_UPDATE_PROCESS_NOT_PRESENT_WITH_REQUEST_ID = "Cannot find MigUpdateProcess with requestId = %s";

    private MigUpdateConstants() {}

}
