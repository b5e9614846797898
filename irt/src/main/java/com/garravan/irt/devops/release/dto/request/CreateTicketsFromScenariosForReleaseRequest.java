/*
 * Holds the JSON body of POST /api/release/{id}/create-tickets-from-scenarios: ticket settings,
 * three landscape ids and the tracked objects to turn into tickets. The setters let the JSON
 * mapper fill the object, and getMainLandscapeId chooses which landscape id the controller
 * validates.
 */
package com.garravan.irt.devops.release.dto.request;

import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TestCasesAttachmentMode;
import com.garravan.irt.common.model.enumeration.TicketCreationMode;
import com.garravan.irt.common.model.enumeration.TicketType;
import lombok.ToString;

import java.util.List;

/**
 * Lombok generates a toString over all fields, which is what the controller's debug log prints for
 * this request.
 */
@ToString
public class CreateTicketsFromScenariosForReleaseRequest {

    private String ticketAssigneeEmail;
    private TicketType ticketType;
    /**
     * Never chosen by getMainLandscapeId, so the controller does not validate it.
     */
    private String sourceLandscapeId;
    private String targetLandscapeId;
    private String migrationLandscapeId;
    private TicketCreationMode ticketCreationMode;
    private TestCasesAttachmentMode testCasesAttachmentMode;
    /**
     * Stored and returned as the same list reference, with no copy made.
     */
    private List<TrackedObject> trackedObjectsToAdd;

    /**
     * Returns targetLandscapeId for DEVELOPMENT and migrationLandscapeId for MIGRATION; for
     * example, with type MIGRATION, target "t1" and migration "m1" it returns "m1". Any other type
     * returns null.
     */
    public String getMainLandscapeId() {
        String landscapeId = null;
        // The constant is on the left of equals, so a null ticketType falls through both branches
        // and yields null instead of throwing.
        if (TicketType.DEVELOPMENT.equals(ticketType)) {
            landscapeId = targetLandscapeId;
        } else if (TicketType.MIGRATION.equals(ticketType)) {
            landscapeId = migrationLandscapeId;
        }
        return landscapeId;
    }

    public String getTicketAssigneeEmail() {
        return ticketAssigneeEmail;
    }

    public TicketType getTicketType() {
        return ticketType;
    }

    public String getSourceLandscapeId() {
        return sourceLandscapeId;
    }

    public String getTargetLandscapeId() {
        return targetLandscapeId;
    }

    public String getMigrationLandscapeId() {
        return migrationLandscapeId;
    }

    public TicketCreationMode getTicketCreationMode() {
        return ticketCreationMode;
    }

    public TestCasesAttachmentMode getTestCasesAttachmentMode() {
        return testCasesAttachmentMode;
    }

    public List<TrackedObject> getTrackedObjectsToAdd() {
        return trackedObjectsToAdd;
    }

    public void setTicketAssigneeEmail(final String ticketAssigneeEmail) {
        this.ticketAssigneeEmail = ticketAssigneeEmail;
    }

    public void setTicketType(final TicketType ticketType) {
        this.ticketType = ticketType;
    }

    public void setSourceLandscapeId(final String sourceLandscapeId) {
        this.sourceLandscapeId = sourceLandscapeId;
    }

    public void setTargetLandscapeId(final String targetLandscapeId) {
        this.targetLandscapeId = targetLandscapeId;
    }

    public void setMigrationLandscapeId(final String migrationLandscapeId) {
        this.migrationLandscapeId = migrationLandscapeId;
    }

    public void setTicketCreationMode(final TicketCreationMode ticketCreationMode) {
        this.ticketCreationMode = ticketCreationMode;
    }

    public void setTestCasesAttachmentMode(final TestCasesAttachmentMode testCasesAttachmentMode) {
        this.testCasesAttachmentMode = testCasesAttachmentMode;
    }

    public void setTrackedObjectsToAdd(final List<TrackedObject> trackedObjectsToAdd) {
        this.trackedObjectsToAdd = trackedObjectsToAdd;
    }

}
