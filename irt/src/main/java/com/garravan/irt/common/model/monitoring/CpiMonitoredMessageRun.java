/*
 * One processing run of a monitored message, linked to its metadata by id, with start and stop
 * times, log level, overall state and process id.
 */
package com.garravan.irt.common.model.monitoring;

import com.garravan.irt.common.model.AbstractEntity;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.Date;

@Setter
@Getter
@ToString
public class CpiMonitoredMessageRun extends AbstractEntity {

    private String cpiMonitoredMessageMetadataId;
    private String runId;

    private Date runStart;
    private Date runStop;

    private String logLevel;
    private String overallState;
    private String processId;

}
