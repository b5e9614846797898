/*
 * Reads and updates the Niagara server's admin configuration and trap-sender settings through the
 * shared NiagaraClient. Each method builds a request for one of two paths: a GET to read, or a PUT
 * with the DTO as its body to update. The client sends the request and maps the reply to the same
 * DTO type. Marshalling failures while building a PUT are wrapped in DataSourceException, and
 * anything sendRequest throws passes through unchanged.
 */
package com.fendenex.environet.evo.admin.data;

import com.fendenex.environet.evo.admin.jaxrs.dto.NiagaraConfigurationDto;
import com.fendenex.environet.evo.admin.jaxrs.dto.TrapSenderDto;
import com.fendenex.environet.evo.data.NiagaraClient;
import com.fendenex.environet.evo.jaxrs.DataSourceException;
import com.fendenex.environet.evo.jaxrs.NiagaraRequestBuilder;
import com.fendenex.environet.evo.jaxrs.dto.NiagaraRequestDto;

import javax.xml.bind.JAXBException;

import org.springframework.stereotype.Repository;

@Repository
public class NiagaraConfigurationDao {

    private final NiagaraClient niagaraClient;

    public NiagaraConfigurationDto getNiagaraConfiguration() {
        NiagaraRequestDto niagaraRequest = NiagaraRequestBuilder.get("/niagara-admin").build();
        return niagaraClient.sendRequest(niagaraRequest, NiagaraConfigurationDto.class);
    }

    public TrapSenderDto getTrapSender() {
        NiagaraRequestDto niagaraRequest = NiagaraRequestBuilder.get("/niagara-admin/trap-sender").build();
        return niagaraClient.sendRequest(niagaraRequest, TrapSenderDto.class);
    }

    /**
     * The result is decoded from the server's reply, so it shows what the server holds after the
     * PUT rather than echoing the argument.
     */
    public NiagaraConfigurationDto updateConfiguration(NiagaraConfigurationDto niagaraConfigurationDto) {
        NiagaraRequestDto niagaraRequest;
        try {
            // Building the request with an entity body can throw JAXBException, which is rethrown
            // as DataSourceException with the cause kept.
            niagaraRequest = NiagaraRequestBuilder.put("/niagara-admin").entity(niagaraConfigurationDto).build();
        } catch (JAXBException e) {
            throw new DataSourceException("Error marshaling Station", e);
        }
        return niagaraClient.sendRequest(niagaraRequest, NiagaraConfigurationDto.class);
    }

    public TrapSenderDto updateTrapSender(TrapSenderDto trapSender) {
        NiagaraRequestDto niagaraRequest;
        try {
            niagaraRequest = NiagaraRequestBuilder.put("/niagara-admin/trap-sender").entity(trapSender).build();
        } catch (JAXBException e) {
            throw new DataSourceException("Error marshaling trap sender", e);
        }
        return niagaraClient.sendRequest(niagaraRequest, TrapSenderDto.class);
    }

    /**
     * Spring supplies the client through this single constructor.
     */
    public NiagaraConfigurationDao(NiagaraClient niagaraClient) {
        this.niagaraClient = niagaraClient;
    }
}
