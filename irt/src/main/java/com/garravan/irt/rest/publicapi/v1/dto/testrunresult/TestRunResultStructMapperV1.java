/*
 * Declares how the internal TestRunResult model becomes the public v1 TestRunResultV1 DTO,
 * together with list conversion and the two nested identifier types. Most v1 values come from the
 * result's deserializedAdditionalData object, not from TestRunResult itself. The other values are
 * matched by property name. Callers reach the implementation through INSTANCE.
 */
package com.garravan.irt.rest.publicapi.v1.dto.testrunresult;

import com.garravan.integration.directory.dto.CommunicationComponentID;
import com.garravan.integration.directory.dto.DesignObjectID;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.rest.publicapi.v1.dto.message.CommunicationComponentIDV1;
import com.garravan.irt.rest.publicapi.v1.dto.message.DesignObjectIDV1;

import java.util.List;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.mapstruct.factory.Mappers;

@Mapper
public interface TestRunResultStructMapperV1 {

    /**
     * Mappers.getMapper loads the class named after this interface plus an Impl suffix and creates
     * it through its no-argument constructor. Renaming either type breaks this lookup at class
     * initialisation.
     */
    TestRunResultStructMapperV1 INSTANCE = Mappers.getMapper(TestRunResultStructMapperV1.class);

    @Mappings(
        {
            // Each entry lifts one nested property of deserializedAdditionalData onto a top-level
            // property of TestRunResultV1 with the same name. Properties not listed here, such as
            // id or stage, are copied by matching name.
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
            @Mapping(source = "deserializedAdditionalData.serializedTraceMessageProperties", target = "serializedTraceMessageProperties"),
            @Mapping(source = "deserializedAdditionalData.errorMessage", target = "errorMessage")
        }
    )
    TestRunResultV1 testRunResultToTestRunResultV1(TestRunResult testRunResult);

    /**
     * Converts each element with the single-result method above, so both share the same null
     * handling.
     */
    List<TestRunResultV1> testRunResultListToTestRunResultV1List(List<TestRunResult> testRunResultList);

    /**
     * Serves both the from and to properties, which share the CommunicationComponentID type.
     */
    CommunicationComponentIDV1 communicationComponentIDToCommunicationComponentIDV1(CommunicationComponentID communicationComponentID);

    DesignObjectIDV1 DesignObjectIDToDesignObjectIDV1(DesignObjectID designObjectID);
}
