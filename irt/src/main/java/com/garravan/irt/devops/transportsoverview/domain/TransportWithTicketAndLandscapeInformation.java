/*
 * Flat record joining a transport id with its ticket ids, status text and landscape name; Lombok
 * supplies accessors, a builder and equality over all five fields.
 */
package com.garravan.irt.devops.transportsoverview.domain;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class TransportWithTicketAndLandscapeInformation {

    private String transportId;
    private String ticketId;
    private String technicalTicketId;
    private String status;
    private String landscapeName;
}
