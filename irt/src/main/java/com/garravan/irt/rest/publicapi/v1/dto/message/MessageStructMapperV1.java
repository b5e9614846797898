/*
 * Declares the MapStruct conversions from the internal Message model to the public v1 DTOs. Most
 * descriptive fields of a MessageV1 live inside Message's deserialized additional data, so the
 * mappings lift each one from that nested object to the top level. Identifying fields such as id
 * and stage carry over because their names match. Nested identifiers go through the two smaller
 * methods, and the list method applies messageToMessageV1 to each element.
 */
package com.garravan.irt.rest.publicapi.v1.dto.message;

import com.garravan.integration.directory.dto.CommunicationComponentID;
import com.garravan.integration.directory.dto.DesignObjectID;
import com.garravan.irt.common.model.Message;

import java.util.List;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.mapstruct.factory.Mappers;

@Mapper
public interface MessageStructMapperV1 {
    /**
     * Mappers.getMapper loads MessageStructMapperV1Impl, the class named after this interface with
     * an Impl suffix, and creates one shared instance that callers use instead of constructing
     * their own.
     */
    MessageStructMapperV1 INSTANCE = Mappers.getMapper(MessageStructMapperV1.class);

    /**
     * Each dotted source path reads a property of getDeserializedAdditionalData(); when that
     * object is null the target is left unset instead of failing. splitIndex and multicastIndex
     * are Integer in the source but String in MessageV1, so the implementation converts them with
     * String.valueOf.
     */
    @Mappings({
        @Mapping(source = "deserializedAdditionalData.sourceSystemPlatform", target = "sourceSystemPlatform"),
        @Mapping(source = "deserializedAdditionalData.externalId", target = "externalId"),
        @Mapping(source = "deserializedAdditionalData.message", target = "message"),
        @Mapping(source = "deserializedAdditionalData.partner", target = "partner"),
        @Mapping(source = "deserializedAdditionalData.contentType", target = "contentType"),
        @Mapping(source = "deserializedAdditionalData.refToMessageId", target = "refToMessageId"),
        @Mapping(source = "deserializedAdditionalData.correlationId", target = "correlationId"),
        @Mapping(source = "deserializedAdditionalData.from", target = "from"),
        @Mapping(source = "deserializedAdditionalData.to", target = "to"),
        @Mapping(source = "deserializedAdditionalData.interfaceInfo", target = "interfaceInfo"),
        @Mapping(source = "deserializedAdditionalData.serializedDynamicConfiguration", target = "serializedDynamicConfiguration"),
        @Mapping(source = "deserializedAdditionalData.modelStepId", target = "modelStepId"),
        @Mapping(source = "deserializedAdditionalData.childCount", target = "childCount"),
        @Mapping(source = "deserializedAdditionalData.branchId", target = "branchId"),
        @Mapping(source = "deserializedAdditionalData.activity", target = "activity"),
        @Mapping(source = "deserializedAdditionalData.splitIndex", target = "splitIndex"),
        @Mapping(source = "deserializedAdditionalData.multicastIndex", target = "multicastIndex"),
        @Mapping(source = "deserializedAdditionalData.garravanSplitIndex", target = "garravanSplitIndex"),
        @Mapping(source = "deserializedAdditionalData.garravanMulticastIndex", target = "garravanMulticastIndex"),
        @Mapping(source = "deserializedAdditionalData.iflowTechnicalName", target = "iflowTechnicalName"),
        @Mapping(source = "deserializedAdditionalData.serializedTraceMessageProperties", target = "serializedTraceMessageProperties"),
        @Mapping(source = "deserializedAdditionalData.errorMessage", target = "errorMessage"),
    })
    MessageV1 messageToMessageV1(Message message);

    List<MessageV1> messageListToMessageV1List(List<Message> messageList);

    CommunicationComponentIDV1 communicationComponentIDToCommunicationComponentIDV1(CommunicationComponentID communicationComponentID);

    DesignObjectIDV1 DesignObjectIDToDesignObjectIDV1(DesignObjectID designObjectID);
}
