/*
 * JAX-RS endpoint that returns one rack as JSON under /v{n}/racks/{rack-id}. RackService fills the
 * rack, which is then given a link built from its id; an unknown id throws
 * EntityNotFoundException.
 */
package com.fendenex.environet.evo.itequipment.jaxrs;

import com.fendenex.environet.evo.itequipment.jaxrs.dto.RackDto;
import com.fendenex.environet.evo.itequipment.svc.RackService;
import com.fendenex.environet.evo.jaxrs.EntityNotFoundException;
import com.fendenex.environet.evo.jaxrs.RestLinkBuilder;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriInfo;

import org.springframework.stereotype.Controller;

/**
 * Rack resource class: reads a rack by id.
 */
@Controller
@Path("/{v: v\\d+}/racks")
public class RackResource {

    /**
     * Must name the GET method below, because RestLinkBuilder is built with this class and this
     * method name.
     */
    public static final String SELF_LINK_METHOD = "getRack";

    private final RackService rackService;
    private final RestLinkBuilder restLinkBuilder = new RestLinkBuilder(this.getClass(), SELF_LINK_METHOD);

    public RackResource(RackService rackService) {
        this.rackService = rackService;
    }

    /**
     * The version segment accepts v followed by any digits, such as v1 or v12.
     */
    @GET
    @Path("/{rack-id}")
    @Produces(MediaType.APPLICATION_JSON)
    public RackDto getRack(@PathParam("rack-id") String id, @Context UriInfo uriInfo) {
        RackDto rackDto = rackService.getRackById(id);
        if (rackDto == null) {
            throw new EntityNotFoundException("A rack with the ID '" + id + "' was not found.");
        }
        rackDto.addLink(restLinkBuilder.getLink(uriInfo, rackDto.getId()));
        return rackDto;
    }
}
