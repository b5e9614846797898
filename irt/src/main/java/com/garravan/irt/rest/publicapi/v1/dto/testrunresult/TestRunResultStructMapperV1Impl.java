/*
 * Converts a TestRunResult into the public TestRunResultV1 DTO. It reads seventeen values out of
 * the result's deserializedAdditionalData object and copies fourteen top-level values directly.
 * Each nested value goes through its own private reader, which returns null as soon as the result,
 * its additional data or the value itself is null. A missing additional-data object therefore just
 * leaves those DTO properties unset and never throws. The from, to and interfaceInfo values are
 * then turned into their V1 identifier types by the public nested-type methods. The list method
 * calls the single-result method for each element.
 */
package com.garravan.irt.rest.publicapi.v1.dto.testrunresult;

import com.garravan.integration.directory.dto.CommunicationComponentID;
import com.garravan.integration.directory.dto.DesignObjectID;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.rest.publicapi.v1.dto.message.CommunicationComponentIDV1;
import com.garravan.irt.rest.publicapi.v1.dto.message.DesignObjectIDV1;

import java.util.ArrayList;
import java.util.List;

/**
 * Has no fields, so one shared instance can serve every caller, and concurrent calls share no
 * data.
 */
public class TestRunResultStructMapperV1Impl implements TestRunResultStructMapperV1 {

    /**
     * Builds a new DTO in two phases: first the nested additional-data values, each guarded by a
     * null check, then the top-level values, copied unconditionally.
     */
    @Override
    public TestRunResultV1 testRunResultToTestRunResultV1(TestRunResult testRunResult) {
        // A null result maps to null rather than to an empty DTO.
        if ( testRunResult == null ) {
            return null;
        }

        // For any nested value that is null, the matching setter is skipped, so that DTO property
        // keeps whatever the constructor gave it instead of being set explicitly.
        TestRunResultV1 testRunResultV1 = new TestRunResultV1();

        // Each reader fetches getDeserializedAdditionalData again, so that getter runs seventeen
        // times per conversion. Any cost it has is paid that often.
        String branchId = testRunResultDeserializedAdditionalDataBranchId( testRunResult );
        if ( branchId != null ) {
            testRunResultV1.setBranchId( branchId );
        }
        String activity = testRunResultDeserializedAdditionalDataActivity( testRunResult );
        if ( activity != null ) {
            testRunResultV1.setActivity( activity );
        }
        // The Platform enum value is passed through unchanged; no V1 type exists for it here.
        Platform sourceSystemPlatform = testRunResultDeserializedAdditionalDataSourceSystemPlatform( testRunResult );
        if ( sourceSystemPlatform != null ) {
            testRunResultV1.setSourceSystemPlatform( sourceSystemPlatform );
        }
        String errorMessage = testRunResultDeserializedAdditionalDataErrorMessage( testRunResult );
        if ( errorMessage != null ) {
            testRunResultV1.setErrorMessage( errorMessage );
        }
        String externalId = testRunResultDeserializedAdditionalDataExternalId( testRunResult );
        if ( externalId != null ) {
            testRunResultV1.setExternalId( externalId );
        }
        String refToMessageId = testRunResultDeserializedAdditionalDataRefToMessageId( testRunResult );
        if ( refToMessageId != null ) {
            testRunResultV1.setRefToMessageId( refToMessageId );
        }
        // childCount stays a boxed Integer. An absent count is never handed to setChildCount, so
        // the DTO does not receive a null or a zero in its place.
        Integer childCount = testRunResultDeserializedAdditionalDataChildCount( testRunResult );
        if ( childCount != null ) {
            testRunResultV1.setChildCount( childCount );
        }
        String serializedDynamicConfiguration = testRunResultDeserializedAdditionalDataSerializedDynamicConfiguration( testRunResult );
        if ( serializedDynamicConfiguration != null ) {
            testRunResultV1.setSerializedDynamicConfiguration( serializedDynamicConfiguration );
        }
        String message = testRunResultDeserializedAdditionalDataMessage( testRunResult );
        if ( message != null ) {
            testRunResultV1.setMessage( message );
        }
        String modelStepId = testRunResultDeserializedAdditionalDataModelStepId( testRunResult );
        if ( modelStepId != null ) {
            testRunResultV1.setModelStepId( modelStepId );
        }
        String serializedTraceMessageProperties = testRunResultDeserializedAdditionalDataSerializedTraceMessageProperties( testRunResult );
        if ( serializedTraceMessageProperties != null ) {
            testRunResultV1.setSerializedTraceMessageProperties( serializedTraceMessageProperties );
        }
        String partner = testRunResultDeserializedAdditionalDataPartner( testRunResult );
        if ( partner != null ) {
            testRunResultV1.setPartner( partner );
        }
        String correlationId = testRunResultDeserializedAdditionalDataCorrelationId( testRunResult );
        if ( correlationId != null ) {
            testRunResultV1.setCorrelationId( correlationId );
        }
        // from and to both use the same converter, which builds a new V1 object from the party and
        // component IDs. A null value skips the call entirely.
        CommunicationComponentID from = testRunResultDeserializedAdditionalDataFrom( testRunResult );
        if ( from != null ) {
            testRunResultV1.setFrom( communicationComponentIDToCommunicationComponentIDV1( from ) );
        }
        // interfaceInfo becomes a new DesignObjectIDV1 carrying name, namespace and software
        // component version ID.
        DesignObjectID interfaceInfo = testRunResultDeserializedAdditionalDataInterfaceInfo( testRunResult );
        if ( interfaceInfo != null ) {
            testRunResultV1.setInterfaceInfo( DesignObjectIDToDesignObjectIDV1( interfaceInfo ) );
        }
        CommunicationComponentID to = testRunResultDeserializedAdditionalDataTo( testRunResult );
        if ( to != null ) {
            testRunResultV1.setTo( communicationComponentIDToCommunicationComponentIDV1( to ) );
        }
        String contentType = testRunResultDeserializedAdditionalDataContentType( testRunResult );
        if ( contentType != null ) {
            testRunResultV1.setContentType( contentType );
        }
        // Unlike the nested values, these fourteen are passed to their setters without a null
        // check. Example: a result with id 5 and no additional data gives a DTO with id 5, its
        // other top-level values copied, and all seventeen additional-data properties left as
        // constructed.
        testRunResultV1.setId( testRunResult.getId() );
        testRunResultV1.setTestRunId( testRunResult.getTestRunId() );
        testRunResultV1.setInboundMessageId( testRunResult.getInboundMessageId() );
        testRunResultV1.setExpectedMessageId( testRunResult.getExpectedMessageId() );
        testRunResultV1.setReceiverHash( testRunResult.getReceiverHash() );
        testRunResultV1.setOrderNumber( testRunResult.getOrderNumber() );
        testRunResultV1.setStage( testRunResult.getStage() );
        testRunResultV1.setProcessingType( testRunResult.getProcessingType() );
        testRunResultV1.setMessageType( testRunResult.getMessageType() );
        testRunResultV1.setReceivingDate( testRunResult.getReceivingDate() );
        testRunResultV1.setDuration( testRunResult.getDuration() );
        testRunResultV1.setRunStatus( testRunResult.getRunStatus() );
        testRunResultV1.setResultStatus( testRunResult.getResultStatus() );
        testRunResultV1.setPayloadId( testRunResult.getPayloadId() );

        return testRunResultV1;
    }

    /**
     * A null list maps to null, not to an empty list. An empty list maps to a new empty list.
     */
    @Override
    public List<TestRunResultV1> testRunResultListToTestRunResultV1List(List<TestRunResult> testRunResultList) {
        if ( testRunResultList == null ) {
            return null;
        }

        // Sizing the ArrayList from the input avoids regrowth. The output has exactly one entry
        // per input element, in input order, duplicates included.
        List<TestRunResultV1> list = new ArrayList<TestRunResultV1>( testRunResultList.size() );
        for ( TestRunResult testRunResult : testRunResultList ) {
            // A null element becomes a null entry, because the single-result method returns null
            // for it. It is not skipped.
            list.add( testRunResultToTestRunResultV1( testRunResult ) );
        }

        return list;
    }

    /**
     * Returns null for a null ID. Otherwise it copies partyID and componentID into a new
     * CommunicationComponentIDV1, so the DTO holds a separate V1 object rather than the directory
     * instance.
     */
    @Override
    public CommunicationComponentIDV1 communicationComponentIDToCommunicationComponentIDV1(CommunicationComponentID communicationComponentID) {
        if ( communicationComponentID == null ) {
            return null;
        }

        CommunicationComponentIDV1 communicationComponentIDV1 = new CommunicationComponentIDV1();

        communicationComponentIDV1.setPartyID( communicationComponentID.getPartyID() );
        communicationComponentIDV1.setComponentID( communicationComponentID.getComponentID() );

        return communicationComponentIDV1;
    }

    /**
     * Returns null for null input. Otherwise it copies name, namespace and
     * softwareComponentVersionID into a new DesignObjectIDV1. Its capitalised name must stay
     * identical to the interface declaration.
     */
    @Override
    public DesignObjectIDV1 DesignObjectIDToDesignObjectIDV1(DesignObjectID designObjectID) {
        if ( designObjectID == null ) {
            return null;
        }

        DesignObjectIDV1 designObjectIDV1 = new DesignObjectIDV1();

        designObjectIDV1.setName( designObjectID.getName() );
        designObjectIDV1.setNamespace( designObjectID.getNamespace() );
        designObjectIDV1.setSoftwareComponentVersionID( designObjectID.getSoftwareComponentVersionID() );

        return designObjectIDV1;
    }

    /**
     * Every reader below walks the same chain: result, then getDeserializedAdditionalData, then
     * one getter. It stops with null at the first null link. This one supplies branchId.
     */
    private String testRunResultDeserializedAdditionalDataBranchId(TestRunResult testRunResult) {
        if ( testRunResult == null ) {
            return null;
        }
        // The additional data is used as a ready object; nothing in this class parses or
        // deserialises it.
        Message.AdditionalData deserializedAdditionalData = testRunResult.getDeserializedAdditionalData();
        if ( deserializedAdditionalData == null ) {
            return null;
        }
        String branchId = deserializedAdditionalData.getBranchId();
        if ( branchId == null ) {
            return null;
        }
        return branchId;
    }

    /**
     * Supplies activity through the same chain; null at any link means the DTO's activity is not
     * set.
     */
    private String testRunResultDeserializedAdditionalDataActivity(TestRunResult testRunResult) {
        if ( testRunResult == null ) {
            return null;
        }
        Message.AdditionalData deserializedAdditionalData = testRunResult.getDeserializedAdditionalData();
        if ( deserializedAdditionalData == null ) {
            return null;
        }
        String activity = deserializedAdditionalData.getActivity();
        if ( activity == null ) {
            return null;
        }
        return activity;
    }

    /**
     * Returns the Platform value itself. A null result, null additional data or null platform all
     * yield null.
     */
    private Platform testRunResultDeserializedAdditionalDataSourceSystemPlatform(TestRunResult testRunResult) {
        if ( testRunResult == null ) {
            return null;
        }
        Message.AdditionalData deserializedAdditionalData = testRunResult.getDeserializedAdditionalData();
        if ( deserializedAdditionalData == null ) {
            return null;
        }
        Platform sourceSystemPlatform = deserializedAdditionalData.getSourceSystemPlatform();
        if ( sourceSystemPlatform == null ) {
            return null;
        }
        return sourceSystemPlatform;
    }

    /**
     * Supplies errorMessage as a plain string. An empty string is not null and is therefore
     * copied.
     */
    private String testRunResultDeserializedAdditionalDataErrorMessage(TestRunResult testRunResult) {
        if ( testRunResult == null ) {
            return null;
        }
        Message.AdditionalData deserializedAdditionalData = testRunResult.getDeserializedAdditionalData();
        if ( deserializedAdditionalData == null ) {
            return null;
        }
        String errorMessage = deserializedAdditionalData.getErrorMessage();
        if ( errorMessage == null ) {
            return null;
        }
        return errorMessage;
    }

    /**
     * Supplies externalId. It is treated as present whenever it is non-null, with no other
     * validation.
     */
    private String testRunResultDeserializedAdditionalDataExternalId(TestRunResult testRunResult) {
        if ( testRunResult == null ) {
            return null;
        }
        Message.AdditionalData deserializedAdditionalData = testRunResult.getDeserializedAdditionalData();
        if ( deserializedAdditionalData == null ) {
            return null;
        }
        String externalId = deserializedAdditionalData.getExternalId();
        if ( externalId == null ) {
            return null;
        }
        return externalId;
    }

    /**
     * Supplies refToMessageId by the same null-short-circuit chain.
     */
    private String testRunResultDeserializedAdditionalDataRefToMessageId(TestRunResult testRunResult) {
        if ( testRunResult == null ) {
            return null;
        }
        Message.AdditionalData deserializedAdditionalData = testRunResult.getDeserializedAdditionalData();
        if ( deserializedAdditionalData == null ) {
            return null;
        }
        String refToMessageId = deserializedAdditionalData.getRefToMessageId();
        if ( refToMessageId == null ) {
            return null;
        }
        return refToMessageId;
    }

    /**
     * Returns the boxed count as is. An absent count comes back as null rather than zero, and the
     * caller uses that null to skip the setter.
     */
    private Integer testRunResultDeserializedAdditionalDataChildCount(TestRunResult testRunResult) {
        if ( testRunResult == null ) {
            return null;
        }
        Message.AdditionalData deserializedAdditionalData = testRunResult.getDeserializedAdditionalData();
        if ( deserializedAdditionalData == null ) {
            return null;
        }
        Integer childCount = deserializedAdditionalData.getChildCount();
        if ( childCount == null ) {
            return null;
        }
        return childCount;
    }

    /**
     * Returns the dynamic configuration still serialised; the DTO receives the same string and
     * nothing here parses it.
     */
    private String testRunResultDeserializedAdditionalDataSerializedDynamicConfiguration(TestRunResult testRunResult) {
        if ( testRunResult == null ) {
            return null;
        }
        Message.AdditionalData deserializedAdditionalData = testRunResult.getDeserializedAdditionalData();
        if ( deserializedAdditionalData == null ) {
            return null;
        }
        String serializedDynamicConfiguration = deserializedAdditionalData.getSerializedDynamicConfiguration();
        if ( serializedDynamicConfiguration == null ) {
            return null;
        }
        return serializedDynamicConfiguration;
    }

    /**
     * Supplies the message string from the additional data. This is separate from the top-level
     * messageType, which is copied directly.
     */
    private String testRunResultDeserializedAdditionalDataMessage(TestRunResult testRunResult) {
        if ( testRunResult == null ) {
            return null;
        }
        Message.AdditionalData deserializedAdditionalData = testRunResult.getDeserializedAdditionalData();
        if ( deserializedAdditionalData == null ) {
            return null;
        }
        String message = deserializedAdditionalData.getMessage();
        if ( message == null ) {
            return null;
        }
        return message;
    }

    /**
     * Supplies modelStepId, a string copied without interpretation.
     */
    private String testRunResultDeserializedAdditionalDataModelStepId(TestRunResult testRunResult) {
        if ( testRunResult == null ) {
            return null;
        }
        Message.AdditionalData deserializedAdditionalData = testRunResult.getDeserializedAdditionalData();
        if ( deserializedAdditionalData == null ) {
            return null;
        }
        String modelStepId = deserializedAdditionalData.getModelStepId();
        if ( modelStepId == null ) {
            return null;
        }
        return modelStepId;
    }

    /**
     * Returns the trace message properties still serialised, exactly as the getter gives them.
     */
    private String testRunResultDeserializedAdditionalDataSerializedTraceMessageProperties(TestRunResult testRunResult) {
        if ( testRunResult == null ) {
            return null;
        }
        Message.AdditionalData deserializedAdditionalData = testRunResult.getDeserializedAdditionalData();
        if ( deserializedAdditionalData == null ) {
            return null;
        }
        String serializedTraceMessageProperties = deserializedAdditionalData.getSerializedTraceMessageProperties();
        if ( serializedTraceMessageProperties == null ) {
            return null;
        }
        return serializedTraceMessageProperties;
    }

    /**
     * Supplies partner by the same chain; null anywhere leaves the DTO's partner unset.
     */
    private String testRunResultDeserializedAdditionalDataPartner(TestRunResult testRunResult) {
        if ( testRunResult == null ) {
            return null;
        }
        Message.AdditionalData deserializedAdditionalData = testRunResult.getDeserializedAdditionalData();
        if ( deserializedAdditionalData == null ) {
            return null;
        }
        String partner = deserializedAdditionalData.getPartner();
        if ( partner == null ) {
            return null;
        }
        return partner;
    }

    /**
     * Supplies correlationId; the value is not checked against any other ID in the result.
     */
    private String testRunResultDeserializedAdditionalDataCorrelationId(TestRunResult testRunResult) {
        if ( testRunResult == null ) {
            return null;
        }
        Message.AdditionalData deserializedAdditionalData = testRunResult.getDeserializedAdditionalData();
        if ( deserializedAdditionalData == null ) {
            return null;
        }
        String correlationId = deserializedAdditionalData.getCorrelationId();
        if ( correlationId == null ) {
            return null;
        }
        return correlationId;
    }

    /**
     * Returns the directory's CommunicationComponentID object itself. The caller converts it to a
     * V1 ID only when it is non-null.
     */
    private CommunicationComponentID testRunResultDeserializedAdditionalDataFrom(TestRunResult testRunResult) {
        if ( testRunResult == null ) {
            return null;
        }
        Message.AdditionalData deserializedAdditionalData = testRunResult.getDeserializedAdditionalData();
        if ( deserializedAdditionalData == null ) {
            return null;
        }
        CommunicationComponentID from = deserializedAdditionalData.getFrom();
        if ( from == null ) {
            return null;
        }
        return from;
    }

    /**
     * Returns the raw DesignObjectID, which the caller then passes to
     * DesignObjectIDToDesignObjectIDV1.
     */
    private DesignObjectID testRunResultDeserializedAdditionalDataInterfaceInfo(TestRunResult testRunResult) {
        if ( testRunResult == null ) {
            return null;
        }
        Message.AdditionalData deserializedAdditionalData = testRunResult.getDeserializedAdditionalData();
        if ( deserializedAdditionalData == null ) {
            return null;
        }
        DesignObjectID interfaceInfo = deserializedAdditionalData.getInterfaceInfo();
        if ( interfaceInfo == null ) {
            return null;
        }
        return interfaceInfo;
    }

    /**
     * Counterpart of the from reader for the receiving side; both feed the same identifier
     * converter.
     */
    private CommunicationComponentID testRunResultDeserializedAdditionalDataTo(TestRunResult testRunResult) {
        if ( testRunResult == null ) {
            return null;
        }
        Message.AdditionalData deserializedAdditionalData = testRunResult.getDeserializedAdditionalData();
        if ( deserializedAdditionalData == null ) {
            return null;
        }
        CommunicationComponentID to = deserializedAdditionalData.getTo();
        if ( to == null ) {
            return null;
        }
        return to;
    }

    /**
     * Last reader in the chain pattern. contentType is copied as a plain string, and its format is
     * never checked.
     */
    private String testRunResultDeserializedAdditionalDataContentType(TestRunResult testRunResult) {
        if ( testRunResult == null ) {
            return null;
        }
        Message.AdditionalData deserializedAdditionalData = testRunResult.getDeserializedAdditionalData();
        if ( deserializedAdditionalData == null ) {
            return null;
        }
        String contentType = deserializedAdditionalData.getContentType();
        if ( contentType == null ) {
            return null;
        }
        return contentType;
    }
}
