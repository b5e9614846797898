/*
 * Pairs a list of Ticket objects with an Integer count; Lombok supplies accessors, toString and
 * both constructors, and the no-args constructor leaves both fields null.
 */
package com.garravan.irt.common.dto.response;

import com.garravan.irt.common.model.Ticket;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@AllArgsConstructor
@NoArgsConstructor
public class GetTicketsByFilterResponse {

    private Integer totalCountOfTickets;
    private List<Ticket> tickets;

}
