/*
 * Exposes a versioned JAX-RS resource that reads and replaces the Niagara configuration and its
 * trap-sender settings as JSON. Each method passes its request straight to the injected
 * NiagaraConfigurationService and returns whatever that service returns.
 */
package com.fendenex.environet.evo.admin.jaxrs;

import com.fendenex.environet.evo.admin.jaxrs.dto.NiagaraConfigurationDto;
import com.fendenex.environet.evo.admin.jaxrs.dto.TrapSenderDto;
import com.fendenex.environet.evo.admin.svc.NiagaraConfigurationService;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Controller;

/**
 * The path template accepts any segment made of a lowercase v followed by one or more digits, such
 * as /v1/niagara-admin or /v12/niagara-admin. No method here reads the matched value.
 */
@Controller
@Path("/{v: v\\d+}/niagara-admin")
@RequiredArgsConstructor
public class NiagaraAdminResource
{
    /**
     * Lombok generates a constructor for this final field, so Spring supplies the service through
     * that constructor.
     */
    private final NiagaraConfigurationService niagaraConfigService;

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public NiagaraConfigurationDto getNiagaraConfiguration()
    {
        return niagaraConfigService.getNiagaraConfiguration();
    }

    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public NiagaraConfigurationDto updateNiagaraConfiguration(NiagaraConfigurationDto niagaraConfigurationDto)
    {
        return niagaraConfigService.updateNiagaraConfiguration(niagaraConfigurationDto);
    }

    @GET
    @Path("/trap-sender")
    @Produces(MediaType.APPLICATION_JSON)
    public TrapSenderDto getTrapSender()
    {
        return niagaraConfigService.getTrapSender();
    }

    @PUT
    @Path("/trap-sender")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public TrapSenderDto updateTrapSender(TrapSenderDto trapSender)
    {
        return niagaraConfigService.updateTrapSender(trapSender);
    }
}
