/*
 * Event reporting the end of a transport-creation run: the created transport ids, the
 * organization, an optional replication process id and an optional error message, from which two
 * derived checks are computed.
 */
package com.garravan.irt.devops.transport.creationprocess.api.event;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import org.apache.commons.lang3.StringUtils;

@Getter
@Setter
@ToString
@AllArgsConstructor
public class TransportsCreationCompletedEvent {

    private List<String> transportIds;
    private String replicationProcessId;
    private String organizationId;
    private String errorMessage;

    /**
     * A null, empty or whitespace-only error message counts as success, so only a non-blank
     * message marks the run as failed.
     */
    public boolean isFailed() {
        return StringUtils.isNotBlank(errorMessage);
    }

    /**
     * Blank or null replicationProcessId means the run was not started for replication.
     */
    public boolean isRelatedToReplicationProcess() {
        return StringUtils.isNotBlank(replicationProcessId);
    }
}
