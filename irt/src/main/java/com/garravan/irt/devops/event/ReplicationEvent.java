/*
 * Carries one status update from a replication process for one organization, and is Serializable
 * so it can be passed beyond the code that creates it. The four static factories each fix the
 * status and pass the message through. Only the failure factory attaches an exception. Lombok
 * generates the getters, setters and a toString covering every field.
 */
package com.garravan.irt.devops.event;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.io.Serializable;

@Getter
@Setter
@ToString
public class ReplicationEvent implements Serializable {

    private String organizationId;
    private String replicationProcessId;
    private Status status;
    private String message;
    /**
     * Null for every status except FAILED when the event is built through the factories.
     */
    private Exception exception;

    /**
     * The progress text goes into the message field, which holds a skip reason, completion text or
     * error text depending on the status.
     */
    public static ReplicationEvent progress(String organizationId, String replicationProcessId, String progressInfo) {
        return new ReplicationEvent(organizationId, replicationProcessId, Status.IN_PROGRESS, progressInfo, null);
    }

    public static ReplicationEvent skipped(String organizationId, String replicationProcessId, String reason) {
        return new ReplicationEvent(organizationId, replicationProcessId, Status.SKIPPED, reason, null);
    }

    public static ReplicationEvent completed(String organizationId, String replicationProcessId, String message) {
        return new ReplicationEvent(organizationId, replicationProcessId, Status.COMPLETED, message, null);
    }

    public static ReplicationEvent failed(String organizationId, String replicationProcessId, String errorMessage, Exception exception) {
        return new ReplicationEvent(organizationId, replicationProcessId, Status.FAILED, errorMessage, exception);
    }

    public ReplicationEvent(final String organizationId, final String replicationProcessId, final Status status,
                            final String message, final Exception exception) {
        this.organizationId = organizationId;
        this.replicationProcessId = replicationProcessId;
        this.status = status;
        this.message = message;
        this.exception = exception;
    }

    public enum Status {
        IN_PROGRESS,
        SKIPPED,
        COMPLETED,
        FAILED
    }

}
