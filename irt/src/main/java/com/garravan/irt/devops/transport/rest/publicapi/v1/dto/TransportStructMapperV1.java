/*
 * Declares MapStruct conversions from the domain transport, transport item and transport process
 * models to their public v1 DTOs. MapStruct generates the implementation at build time and exposes
 * it through INSTANCE. Properties with matching names map implicitly, while the annotations handle
 * renamed fields, date formatting and values read from nested additional data.
 */
package com.garravan.irt.devops.transport.rest.publicapi.v1.dto;

import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcess;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.mapstruct.factory.Mappers;

@Mapper
public interface TransportStructMapperV1 {

    /**
     * Mappers.getMapper loads the generated implementation class, so callers can use this without
     * dependency injection.
     */
    TransportStructMapperV1 INSTANCE = Mappers.getMapper(TransportStructMapperV1.class);

    @Mappings({
        // Nested paths read through deserializedAdditionalData, and MapStruct's generated code
        // null-checks that object, leaving the target fields null when it is absent.
        @Mapping(source = "creationDate", target = "creationDate", dateFormat = "yyyy-MM-dd'T'HH:mm:ss.SSSZ"),
        @Mapping(source = "deserializedAdditionalData.transportProcessErrorMessage", target = "transportProcessErrorMessage"),
        @Mapping(source = "deserializedAdditionalData.warningMessage", target = "warningMessage")
    })
    TransportV1 transportToTransportV1(Transport transport);

    @Mappings({
        // MapStruct inserts these expressions verbatim into the generated method, so they only
        // compile while the parameter is named transportItem.
        @Mapping(
            expression = "java(transportItem.getTrackedObjectName())", target = "trackedObjectName"
        ),
        @Mapping(
            expression = "java(transportItem.getTrackedObjectType())", target = "trackedObjectType"
        ),
        @Mapping(source = "deserializedAdditionalData.validationErrors", target = "validationErrors"),
        @Mapping(source = "deserializedAdditionalData.validationWarnings", target = "validationWarnings")
    })
    TransportItemV1 transportItemToTransportItemV1(TransportItem transportItem);

    @Mappings({
        // Start and end times become strings using the same pattern as creationDate, matching the
        // format stated on TransportProcessV1.
        @Mapping(source = "requestId", target = "processId"),
        @Mapping(source = "startTime", target = "startDate", dateFormat = "yyyy-MM-dd'T'HH:mm:ss.SSSZ"),
        @Mapping(source = "endTime", target = "endDate", dateFormat = "yyyy-MM-dd'T'HH:mm:ss.SSSZ"),
    })
    TransportProcessV1 transportProcessToTransportProcessV1(TransportProcess transportProcess);
}
