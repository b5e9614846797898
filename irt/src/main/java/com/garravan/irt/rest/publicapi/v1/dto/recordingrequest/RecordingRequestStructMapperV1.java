/*
 * MapStruct mapper that converts stored RecordingRequest models into the public API's
 * RecordingRequestV1. Four target properties are read from the nested deserializedAdditionalData
 * object, and the other properties map by matching names. The list method applies the single-item
 * mapping to each element.
 */
package com.garravan.irt.rest.publicapi.v1.dto.recordingrequest;

import com.garravan.irt.common.model.RecordingRequest;

import java.util.List;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.mapstruct.factory.Mappers;

@Mapper
public interface RecordingRequestStructMapperV1 {

    RecordingRequestStructMapperV1 INSTANCE = Mappers.getMapper( RecordingRequestStructMapperV1.class );

    @Mappings({
            // Nested source paths: the generated code reads each one through
            // deserializedAdditionalData rather than from RecordingRequest itself.
            @Mapping(source = "deserializedAdditionalData.usedRecordingConfiguration", target = "usedRecordingConfiguration"),
            @Mapping(source = "deserializedAdditionalData.updateChannelsWithPassword", target = "updateChannelsWithPassword"),
            @Mapping(source = "deserializedAdditionalData.fetchPolicy", target = "fetchPolicy"),
            @Mapping(source = "deserializedAdditionalData.historicLookupPeriod", target = "historicLookupPeriod")
    })
    RecordingRequestV1 recordingRequestToRecordingRequestV1(RecordingRequest recordingRequest);

    List<RecordingRequestV1> recordingRequestListToRecordingRequestV1List(List<RecordingRequest> recordingRequests);
}
