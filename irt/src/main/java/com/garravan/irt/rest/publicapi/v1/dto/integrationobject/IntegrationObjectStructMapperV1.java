/*
 * MapStruct contract that turns internal integration object models into their V1 public API DTOs,
 * with one reverse mapping from the V1 message header back to the internal type. MapStruct
 * supplies the implementation, and callers share it through INSTANCE. The explicit mappings move
 * four values from the nested deserialized additional data onto top-level fields of
 * ProIntegrationObjectDataV1.
 */
package com.garravan.irt.rest.publicapi.v1.dto.integrationobject;

import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.ProIntegrationObjectData;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.mapstruct.factory.Mappers;

@Mapper
public interface IntegrationObjectStructMapperV1 {

    IntegrationObjectStructMapperV1 INSTANCE = Mappers.getMapper(IntegrationObjectStructMapperV1.class);

    IntegrationObjectV1 integrationObjectToIntegrationObjectV1(IntegrationObject integrationObject);

    @Mappings({
        // These are nested source paths. In the generated code, a null additional-data object or a
        // null value leaves the target field unset.
        @Mapping(source = "deserializedAdditionalData.trackedObjectId", target = "trackedObjectId"),
        @Mapping(source = "deserializedAdditionalData.integrationFlowTitle", target = "integrationFlowTitle"),
        @Mapping(source = "deserializedAdditionalData.scenarioProcessingType", target = "scenarioProcessingType"),
        @Mapping(source = "deserializedAdditionalData.scenarioId", target = "scenarioId"),
    })
    ProIntegrationObjectDataV1 proIntegrationObjectDataToProIntegrationObjectDataV1(ProIntegrationObjectData proIntegrationObjectData);

    CpiIntegrationObjectDataV1 cpiIntegrationObjectDataToCpiIntegrationObjectDataV1(CpiIntegrationObjectData cpiIntegrationObjectData);

    MessageHeaderID messageHeaderIDV1ToMessageHeaderID(MessageHeaderIDV1 messageHeaderIDV1);
}
