/*
 * Names an agent, a message key and a caption for fetching the payloads of message versions.
 */
package com.garravan.irt.common.dto.request;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class GetMessageVersionsPayloadRequest {

    private String agentId;

    private String messageKey;

    private String caption;
}
