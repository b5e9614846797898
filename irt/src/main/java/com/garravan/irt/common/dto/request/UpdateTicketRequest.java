/*
 * Carries an updated ticket plus the technical ticket ids that depend on it and that it depends
 * on.
 */
package com.garravan.irt.common.dto.request;

import com.garravan.irt.common.model.Ticket;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.List;

@Getter
@Setter
@ToString
public class UpdateTicketRequest {

    private Ticket ticket;
    private List<String> dependentTechnicalTicketIds;
    private List<String> dependsOnTechnicalTicketIds;
}
