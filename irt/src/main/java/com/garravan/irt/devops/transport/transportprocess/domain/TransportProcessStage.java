/*
 * Phases a transport process can be in, from initial data preparation through completion.
 */
package com.garravan.irt.devops.transport.transportprocess.domain;

public enum TransportProcessStage {
    PREPARE_DATA_FOR_INITIAL_SYNCHRONIZATION,
    INITIAL_SYNCHRONIZATION,
    IMPORT_IN_PROGRESS,
    ROLLBACK_IN_PROGRESS,
    COMPLETION_IN_PROGRESS,
    POST_SYNCHRONIZATION,
    FINALIZATION,
    TRANSPORT_PROCESS_COMPLETED
}
