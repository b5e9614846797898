/*
 * Reads and writes the station's BACnet enabled flag through NiagaraClient requests on one admin
 * path. The read fills in gaps so callers always get an object with the flag set, while the update
 * returns the station's answer as it comes.
 */
package com.fendenex.environet.evo.admin.svc;

import com.fendenex.environet.evo.admin.jaxrs.dto.BacnetConfigurationDto;
import com.fendenex.environet.evo.data.NiagaraClient;
import com.fendenex.environet.evo.jaxrs.DataSourceException;
import com.fendenex.environet.evo.jaxrs.NiagaraRequestBuilder;

import javax.xml.bind.JAXBException;

import org.springframework.stereotype.Service;

/**
 * The BACnet settings of the Niagara station.
 */
@Service
public class BacnetConfigurationService {

    private final NiagaraClient niagaraClient;

    public BacnetConfigurationService(NiagaraClient niagaraClient) {
        this.niagaraClient = niagaraClient;
    }

    public BacnetConfigurationDto getBacnetConfiguration() {
        BacnetConfigurationDto dto = niagaraClient.sendRequest(NiagaraRequestBuilder.get("/niagara-admin/bacnet").build(),
                BacnetConfigurationDto.class);
        // A missing reply or a missing flag reads as disabled: a null reply becomes a new object
        // with bacnetEnabled false.
        if (dto == null) {
            dto = new BacnetConfigurationDto();
        }
        if (dto.getBacnetEnabled() == null) {
            dto.setBacnetEnabled(false);
        }
        return dto;
    }

    public BacnetConfigurationDto updateBacnetConfiguration(BacnetConfigurationDto bacnetConfigurationDto) {
        try {
            // The PUT sends the given object and returns whatever the station answers, without the
            // read's null defaulting.
            return niagaraClient.sendRequest(NiagaraRequestBuilder.put("/niagara-admin/bacnet").entity(bacnetConfigurationDto).build(),
                    BacnetConfigurationDto.class);
        } catch (JAXBException e) {
            throw new DataSourceException("Error marshaling BACnet configuration", e);
        }
    }
}
