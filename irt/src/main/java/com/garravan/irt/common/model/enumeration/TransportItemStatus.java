package com.garravan.irt.common.model.enumeration;

/**
 * The outcome of a single item within a transport.
 */
public enum TransportItemStatus {

    SOURCE,
    NOT_IMPORTED_YET,
    SYNCHRONIZATION_REQUIRED,
    SKIPPED,
    OBJECT_NOT_FOUND,
    UPLOADED_TO_CHANGELIST,
    IMPORTED_SUCCESSFULLY,
    SKIPPED_BECAUSE_ALREADY_EXIST,
    HANDLED_BY_ANOTHER_TRANSPORT,
    REVERTED,
    REVERT_FAILED;

    /**
     * True for the statuses that count as a finished import of the item.
     */
    public boolean isImportedOrSkipped() {
        return this == IMPORTED_SUCCESSFULLY || this == SKIPPED || this == SKIPPED_BECAUSE_ALREADY_EXIST || this == HANDLED_BY_ANOTHER_TRANSPORT;
    }
}
