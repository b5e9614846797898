/*
 * Declares the MapStruct conversions between the internal Ticket and CreateTicketRequest models
 * and the public v1 DTOs. Properties with matching names map directly, and the annotations cover
 * the renamed ones.
 */
package com.garravan.irt.devops.ticket.rest.publicapi.v1.dto;

import com.garravan.irt.common.dto.request.CreateTicketRequest;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.enumeration.TicketType;

import java.util.List;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.mapstruct.factory.Mappers;

@Mapper
public interface TicketStructMapperV1 {

    /**
     * Mappers.getMapper loads the class named after this interface with an Impl suffix, here
     * TicketStructMapperV1Impl.
     */
    TicketStructMapperV1 INSTANCE = Mappers.getMapper( TicketStructMapperV1.class );

    @Mappings(@Mapping(source = "descriptionLog", target = "description"))
    TicketV1 ticketToTicketV1(Ticket ticket);

    List<TicketV1> ticketListToTicketV1List(List<Ticket> tickets);

    @Mappings({
        @Mapping(source = "trackedObjectIds", target = "cttProObjectIds"),
        @Mapping(source = "description", target = "descriptionLog"),
        @Mapping(target = "ticketType", constant = "DEVELOPMENT", resultType = TicketType.class),
        @Mapping(source = "landscapeId", target = "targetLandscapeId")
    })
    CreateTicketRequest createTicketRequestV1ToCreateTicketRequest(CreateTicketRequestV1 createTicketRequestV1);
}
