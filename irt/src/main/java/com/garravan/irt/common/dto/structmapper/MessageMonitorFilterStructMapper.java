/*
 * Declares MapStruct mappings that build a MessageMonitorFilterData either from a stored filter or
 * from a filter request, with one shared instance obtained through Mappers.getMapper.
 */
package com.garravan.irt.common.dto.structmapper;

import com.garravan.irt.common.dto.messagemonitorfilter.MessageMonitorFilterData;
import com.garravan.irt.common.dto.request.MessageMonitorFilterRequest;
import com.garravan.irt.common.model.MessageMonitorFilter;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.factory.Mappers;

@Mapper
public interface MessageMonitorFilterStructMapper {

    MessageMonitorFilterStructMapper INSTANCE = Mappers.getMapper(MessageMonitorFilterStructMapper.class);

    /**
     * A stored filter keeps artifacts and statuses inside its deserialized additional data, so
     * these two targets are read from that nested object and not from top-level properties.
     */
    @Mapping(target = "artifacts", source = "deserializedAdditionalData.artifacts")
    @Mapping(target = "statuses", source = "deserializedAdditionalData.statuses")
    MessageMonitorFilterData transformMessageMonitorFilterToMessageMonitorFilterData(MessageMonitorFilter messageMonitorFilter);

    /**
     * Request properties, artifacts and statuses included, map to the data object by matching
     * names.
     */
    MessageMonitorFilterData transformMessageMonitorFilterRequestToMessageMonitorFilterData(MessageMonitorFilterRequest messageMonitorFilterRequest);
}
