/*
 * Status values for objects and processes, covering target-system results, progress and final
 * outcomes such as failure.
 */
package com.garravan.irt.devops.transport.transportprocess.domain;

public enum TransportProcessStatus {
    INITIAL,
    IN_PROGRESS,
    OBJECT_ADDED_TO_THE_CHANGELIST,
    OBJECT_CREATED_ON_THE_TARGET_SYSTEM,
    OBJECT_DELETED_FROM_THE_TARGET_SYSTEM,
    OBJECT_ALREADY_EXISTS_ON_THE_TARGET_SYSTEM,
    HANDLED_BY_ANOTHER_TRANSPORT,
    IMPORTED_SUCCESSFULLY,
    REVERTED,
    FAILED,
    SKIPPED

}
