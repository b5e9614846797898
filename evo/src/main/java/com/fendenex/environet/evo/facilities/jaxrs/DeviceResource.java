/*
 * Serves GET /v{n}/devices/{device-id} as JSON, where the version segment must be v followed by
 * digits. The device comes from DeviceService. A null result becomes EntityNotFoundException with
 * the id in the message. A found device gets a self link before it is returned.
 */
package com.fendenex.environet.evo.facilities.jaxrs;

import com.fendenex.environet.evo.facilities.jaxrs.dto.DeviceDto;
import com.fendenex.environet.evo.facilities.svc.DeviceService;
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
 * Device resource class: reads a device by id.
 */
@Controller
@Path("/{v: v\\d+}/devices")
public class DeviceResource {

    /**
     * Must equal the name of the handler method below, because RestLinkBuilder is built with this
     * name to form the self link.
     */
    public static final String SELF_LINK_METHOD = "getDevice";

    private final DeviceService deviceService;
    private final RestLinkBuilder restLinkBuilder = new RestLinkBuilder(this.getClass(), SELF_LINK_METHOD);

    public DeviceResource(DeviceService deviceService) {
        this.deviceService = deviceService;
    }

    @GET
    @Path("/{device-id}")
    @Produces(MediaType.APPLICATION_JSON)
    public DeviceDto getDevice(@PathParam("device-id") String id, @Context UriInfo uriInfo) {
        DeviceDto deviceDto = deviceService.getDevice(id);
        if (deviceDto == null) {
            throw new EntityNotFoundException("A device with the ID '" + id + "' was not found.");
        }
        // The link is added to the returned DTO itself, and only after the null check, so a
        // missing device never reaches this line.
        deviceDto.addLink(restLinkBuilder.getLink(uriInfo, deviceDto.getId()));
        return deviceDto;
    }
}
