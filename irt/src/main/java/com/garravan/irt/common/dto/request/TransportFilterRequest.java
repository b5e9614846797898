/*
 * Filter and paging request for transports, read from JSON with upper-case keys for the filter
 * fields. toTransportFilter turns it into an organization-scoped TransportFilter through a
 * ModelMapper type map that copies the properties whose names match.
 */
package com.garravan.irt.common.dto.request;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.garravan.irt.common.dto.filter.SortEntity;
import com.garravan.irt.common.dto.filter.TransportFilter;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.List;

import org.modelmapper.ModelMapper;
import org.modelmapper.TypeMap;

@Getter
@Setter
@ToString
public class TransportFilterRequest {

    private List<SortEntity> sortEntities;

    private int countOfObjectsOnPage;

    private int countOfSkippedObjects;

    @JsonProperty("TECHNICAL_TRANSPORT_ID")
    private String technicalTransportId;

    @JsonProperty("STATUS")
    private String status;

    @JsonProperty("TECHNICAL_TICKET_ID_OR_NAME")
    private String technicalTicketIdOrName;

    @JsonProperty("LANDSCAPE_NAME")
    private String landscapeName;

    @JsonProperty("IMPORTED_BY")
    private String importedBy;

    @JsonProperty("PLATFORM")
    private String platform;

    @JsonProperty("NAME")
    private String name;

    @JsonProperty("EXTERNAL_ID")
    private String externalId;

    @JsonProperty("BATCH_ID")
    private String batchId;

    @JsonProperty("TRANSPORT_TYPE")
    private String transportType;

    /**
     * The active and valid flags arrive as strings under ACTIVE and VALID, not as booleans.
     */
    @JsonProperty("ACTIVE")
    private String activeStr;

    @JsonProperty("VALID")
    private String validStr;

    // Copies the request's matching properties onto a new filter for the given organization.
    public static TransportFilter toTransportFilter(TransportFilterRequest transportFilterRequest,
        String organizationId) {
        // A new mapper is built on each call, so the type map created below is never already
        // registered on it.
        final ModelMapper modelMapper = new ModelMapper();
        final TypeMap<TransportFilterRequest, TransportFilter> transportFilterRequestToTransportFilter =
            modelMapper.createTypeMap(TransportFilterRequest.class, TransportFilter.class);
        // The organization id enters through the constructor because the request has no such
        // field; map then writes into this instance rather than building a new one.
        TransportFilter transportFilter = new TransportFilter(organizationId);
        transportFilterRequestToTransportFilter.map(transportFilterRequest, transportFilter);
        return transportFilter;
    }
}
