/*
 * Lists the stages a CTT synchronization request can be in, from the queuing decisions through the
 * object, linking and configuration steps to completion, each with a display title.
 */
package com.garravan.irt.common.dto.synchronization;

import com.fasterxml.jackson.annotation.JsonFormat;

/**
 * Shape OBJECT makes Jackson write each constant as an object of its properties, such as title,
 * instead of as its name.
 */
@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum CttSynchronizationStage {

    READY_TO_START("Ready to start"),
    COVERED_BY_ANOTHER_RUNNING_SYNCHRONIZATION("Covered by another running synchronization"),
    COVERED_BY_ANOTHER_WAITING_SYNCHRONIZATION("Covered by another waiting synchronization"),
    ADDED_TO_WAITING_QUEUE("Added to waiting queue"),
    CTT_OBJECTS_SYNCHRONIZATION("CTT Objects synchronization"),
    CHECKING_NOT_SYNCHRONIZED_TRANSPORT_ITEMS("Checking not synchronized transport items"),
    CHECKING_NOT_SYNCHRONIZED_SHARED_RESOURCES("Checking not synchronized shared resources"),
    LINKING_CTT_OBJECTS("Linking CTT Objects"),
    UPDATING_CPI_ENDPOINTS("Updating CPI endpoints"),
    UPDATING_DISTRIBUTION_CONFIGURATION("Updating distribution configuration"),
    INTEGRATION_OBJECTS_SYNCHRONIZATION("Integration Objects synchronization"),
    PRO_AGREEMENTS_LINKING("SA/RA linking"),
    SYNCHRONIZATION_FINISHED("Synchronization finished");

    private String title;

    CttSynchronizationStage(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
