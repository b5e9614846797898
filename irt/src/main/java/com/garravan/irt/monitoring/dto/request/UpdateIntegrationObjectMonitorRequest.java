/*
 * Request body for updating an existing monitor. It is found by its own id, and the persistence
 * period and download flags take the new values.
 */
package com.garravan.irt.monitoring.dto.request;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class UpdateIntegrationObjectMonitorRequest {

    private String id;

    private Integer persistencePeriod;

    private boolean downloadAttachments;

    private boolean downloadPersistedMessages;

    private boolean downloadMessageProcessingLogs;

    private boolean downloadDataStoreEntries;

    private boolean downloadCustomHeaders;

}
