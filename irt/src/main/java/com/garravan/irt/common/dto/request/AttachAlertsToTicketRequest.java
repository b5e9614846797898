/*
 * Mutable request holding a ticket id, the alert ids to attach, an automatic test-case flag and an
 * inbound message.
 */
package com.garravan.irt.common.dto.request;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.List;

@Getter
@Setter
@ToString
public class AttachAlertsToTicketRequest {

    private String ticketId;
    private List<String> alertIds;
    private boolean createTestCaseAutomatically;
    private String inboundMessage;
}
