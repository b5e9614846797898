/*
 * Request body for creating a monitor on an integration object. Unset flags default to false,
 * while persistencePeriod is an Integer and may stay null.
 */
package com.garravan.irt.monitoring.dto.request;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class CreateIntegrationObjectMonitorRequest {

    private String integrationObjectId;

    private Integer persistencePeriod;

    private boolean downloadAttachments;

    private boolean downloadPersistedMessages;

    private boolean downloadMessageProcessingLogs;

    private boolean downloadDataStoreEntries;

    private boolean downloadCustomHeaders;

}
