/*
 * Names an agent and a message key for fetching message monitoring logs.
 */
package com.garravan.irt.common.dto.request;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class GetMessageMonitoringLogsRequest {

    private String agentId;

    private String messageKey;
}
