/*
 * Holds the agent id and message key of a message whose versions are requested.
 */
package com.garravan.irt.common.dto.request;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class GetMessageVersionsRequest {
    private String agentId;
    private String messageKey;
}
