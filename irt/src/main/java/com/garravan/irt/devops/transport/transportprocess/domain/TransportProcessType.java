/*
 * Kinds of transport process, with predicates that group related constants so callers can test a
 * family of kinds instead of single values.
 */
package com.garravan.irt.devops.transport.transportprocess.domain;

public enum TransportProcessType {
    IMPORT,
    ROLLBACK,
    BATCH_IMPORT,
    BATCH_ROLLBACK,
    TRANSPORT_PROCESS_COMPLETION,
    PI_FILE_OR_CTS_TRANSPORTS_CHECK_IMPORT,
    PI_ID_WS_IMPORT_WITHOUT_CHANGELIST_ACTIVATION,
    PI_ID_WS_BATCH_IMPORT_WITHOUT_CHANGELIST_ACTIVATION,
    PI_ID_WS_IMPORT_CHANGELIST_ACTIVATION;

    public boolean isPiFileTransportsCheckImport() {
        return this == PI_FILE_OR_CTS_TRANSPORTS_CHECK_IMPORT;
    }

    /**
     * True for both the single and the batch variant of the PI Integration Directory no-activation
     * import.
     */
    public boolean isPiIntegrationDirectoryImportWithoutChangelistActivation() {
        return this == PI_ID_WS_IMPORT_WITHOUT_CHANGELIST_ACTIVATION
            || this == PI_ID_WS_BATCH_IMPORT_WITHOUT_CHANGELIST_ACTIVATION;
    }

    /**
     * Changelist activation also counts as completion, so checks on completion cover both kinds.
     */
    public boolean isTransportProcessCompletion() {
        return this == TRANSPORT_PROCESS_COMPLETION
            || isPiIntegrationDirectoryImportChangelistActivation();
    }

    public boolean isPiIntegrationDirectoryImportChangelistActivation() {
        return this == PI_ID_WS_IMPORT_CHANGELIST_ACTIVATION;
    }

    /**
     * Batch import includes the PI batch variant, which a plain BATCH_IMPORT comparison would
     * miss.
     */
    public boolean isBatchImport() {
        return this == BATCH_IMPORT
            || this == PI_ID_WS_BATCH_IMPORT_WITHOUT_CHANGELIST_ACTIVATION;
    }

    /**
     * Covers both single and batch rollback.
     */
    public boolean isRollback() {
        return this == ROLLBACK
            || this == BATCH_ROLLBACK;
    }

    public boolean isBatchRollback() {
        return this == BATCH_ROLLBACK;
    }
}
