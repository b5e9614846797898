/*
 * Sends create, update and delete of points to the server as REST calls under /points through
 * NiagaraClient, discarding every answer body; failures arrive as DataSourceException.
 */
package com.fendenex.environet.evo.facilities.data;

import com.fendenex.environet.evo.data.NiagaraClient;
import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto;
import com.fendenex.environet.evo.jaxrs.DataSourceException;
import com.fendenex.environet.evo.jaxrs.NiagaraRequestBuilder;

import javax.xml.bind.JAXBException;

import org.springframework.stereotype.Repository;

/**
 * Points on the Niagara server.
 */
@Repository
public class NiagaraPointDao {

    private final NiagaraClient niagaraClient;

    public NiagaraPointDao(NiagaraClient niagaraClient) {
        this.niagaraClient = niagaraClient;
    }

    public void createPoint(PointDto pointDto) {
        try {
            // The server's answer is not read, so the caller learns nothing of the created point
            // beyond success.
            niagaraClient.sendRequest(NiagaraRequestBuilder.post("/points").entity(pointDto).build(), null);
        } catch (JAXBException e) {
            throw new DataSourceException("Error marshaling point", e);
        }
    }

    public void updatePoint(PointDto pointDto) {
        try {
            // The path id is taken from the DTO itself, so it must be set before the update.
            niagaraClient.sendRequest(NiagaraRequestBuilder.put("/points/" + pointDto.getId()).entity(pointDto).build(), null);
        } catch (JAXBException e) {
            throw new DataSourceException("Error marshaling point", e);
        }
    }

    public void deletePoint(String pointId) {
        niagaraClient.sendRequest(NiagaraRequestBuilder.delete("/points/" + pointId).build(), null);
    }
}
