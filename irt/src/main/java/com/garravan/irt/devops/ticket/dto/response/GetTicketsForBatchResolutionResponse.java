/*
 * Response wrapping the tickets offered for batch resolution; it is read-only once constructed.
 */
package com.garravan.irt.devops.ticket.dto.response;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
@AllArgsConstructor
public class GetTicketsForBatchResolutionResponse {

    private List<TicketDtoForBatchResolution> ticketDtoForBatchResolutionList;

}
