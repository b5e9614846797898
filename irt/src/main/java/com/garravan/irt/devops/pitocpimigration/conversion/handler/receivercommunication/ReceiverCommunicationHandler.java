/*
 * Builds the receiver-side tail of a migrated flow graph for one receiver interface rule, then
 * closes it with an end event. The parent vertex is passed through each step, and each step
 * returns either the same vertex or the component it just appended. In order, the steps add an
 * IDoc SapMessageID modifier, mapping parameters, request mappings, receiver-channel module
 * scripts, an optional request-reply followed by response-side steps, a content conversion, an
 * optional custom end event and a B2B XSLT step. Every component and edge goes into the shared
 * resultFromPreviousStage graph, and counts of components already there drive the numbering in new
 * names.
 */
package com.garravan.irt.devops.pitocpimigration.conversion.handler.receivercommunication;

import com.garravan.integration.directory.dto.CommunicationChannelID;
import com.garravan.integration.directory.dto.DesignObjectID;
import com.garravan.integration.directory.dto.InboundProcessing;
import com.garravan.integration.directory.dto.IntegratedConfigurationReceiverInterfaceRule;
import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.irt.common.model.enumeration.AdapterType;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.devops.pitocpimigration.conversion.CPIFlowComponentUtils;
import com.garravan.irt.devops.pitocpimigration.conversion.ChannelData;
import com.garravan.irt.devops.pitocpimigration.conversion.ConversionException;
import com.garravan.irt.devops.pitocpimigration.conversion.ConversionHandler;
import com.garravan.irt.devops.pitocpimigration.conversion.ConversionInputData;
import com.garravan.irt.devops.pitocpimigration.conversion.MainProcessConversionResult;
import com.garravan.irt.devops.pitocpimigration.conversion.ModulesReplacementHandler;
import com.garravan.irt.devops.pitocpimigration.conversion.RoutingInfo;
import com.garravan.irt.devops.pitocpimigration.conversion.handler.operationmapping.ArchiveProgramHandler;
import com.garravan.irt.devops.pitocpimigration.conversion.handler.operationmapping.MappingParametersHandler;
import com.garravan.irt.devops.pitocpimigration.conversion.handler.operationmapping.MessageMappingHandler;
import com.garravan.irt.devops.pitocpimigration.conversion.handler.operationmapping.OperationMappingHandler;
import com.garravan.irt.devops.pitocpimigration.dto.GroovyScriptForModuleReplacement;
import com.garravan.irt.devops.pitocpimigration.dto.ProfileType;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogStage;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogType;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogger;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIComponentType;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIFlowComponent;
import com.garravan.irt.devops.pitocpimigration.model.component.CpiEndEventComponent;
import com.garravan.irt.devops.pitocpimigration.model.component.CpiRequestReplyComponent;
import com.garravan.irt.devops.pitocpimigration.model.edge.SequenceFlowEdge;
import com.garravan.irt.devops.pitocpimigration.model.operation.OperationEntity;
import com.garravan.irt.devops.pitocpimigration.model.operation.OperationMappingEntity;
import com.garravan.irt.devops.pitocpimigration.model.operation.additionalcomponents.ContentModifier;
import com.garravan.irt.devops.pitocpimigration.model.operation.additionalcomponents.ContentModifierBodyType;
import com.garravan.irt.devops.pitocpimigration.utils.MigrationUtils;

import java.util.Collections;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Conversion handler for the receiver end of a route; its handle method has a single return, an
 * empty list, so it hands no further input data on.
 */
public class ReceiverCommunicationHandler extends ConversionHandler {

    private static final Logger log = LoggerFactory.getLogger(ReceiverCommunicationHandler.class);

    /**
     * One operation mapping handler, built from a message mapping and an archive program handler,
     * is reused by every call to handle for both the request-side and the response-side mapping
     * steps.
     */
    private final OperationMappingHandler operationMappingHandler = new OperationMappingHandler(
        new MessageMappingHandler(),
        new ArchiveProgramHandler()
    );
    private final MappingParametersHandler mappingParametersHandler = new MappingParametersHandler();

    /**
     * Appending is detected by comparing the tail's id before and after a step, because a step
     * that adds nothing returns the vertex it was given.
     */
    @Override
    public List<ConversionInputData> handle(MainProcessConversionResult resultFromPreviousStage,
                                            ConversionInputData conversionInputData) {
        log.debug("#handle(MainProcessConversionResult resultFromPreviousStage, ConversionInputData conversionInputData): {}, {}",
            resultFromPreviousStage, conversionInputData);

        IntegratedConfigurationReceiverInterfaceRule receiverInterfaceRule = conversionInputData.getReceiverInterfaceRule();

        // This routing info goes to every component this method creates; addRequestReplyElement
        // computes its own from the same input.
        RoutingInfo routingInfo = conversionInputData.calculateRoutingInfo();
        CPIFlowComponent parentVertex = conversionInputData.getParentVertex();

        CommunicationChannelID communicationChannelID = findCommunicationChannelID(conversionInputData);

        // Map.get returns null when the channel has no entry, and the SapMessageID step then
        // leaves the tail unchanged.
        ChannelData channelData = conversionInputData.getChannelsMap().get(communicationChannelID);

        parentVertex = addSapMessageIdContentModifierIfNecessary(
            resultFromPreviousStage,
            parentVertex,
            routingInfo,
            channelData
        );

        // Mapping parameters are chained before any operation mapping component, so those
        // components follow them in the sequence.
        parentVertex = mappingParametersHandler.addContentModifierWithParametersIfNecessary(
            resultFromPreviousStage,
            conversionInputData.getReceiverInterfaceRule().getMappingParameters(),
            parentVertex,
            routingInfo
        );

        // Null when the rule names no mapping or the named entity is not in the map (a warning is
        // logged); an entity without mapping programs throws instead.
        OperationMappingEntity operationMappingEntity = getOperationMappingEntity(
            conversionInputData,
            receiverInterfaceRule.getMapping()
        );

        // Request-side mapping steps run only when an operation mapping entity was resolved.
        if (operationMappingEntity != null) {
            parentVertex = operationMappingHandler.addAdditionalComponentBeforeMappingPrograms(
                resultFromPreviousStage,
                parentVertex,
                operationMappingEntity,
                routingInfo
            );

            parentVertex = operationMappingHandler.addRequestMappingPrograms(
                resultFromPreviousStage,
                conversionInputData,
                parentVertex,
                operationMappingEntity,
                routingInfo
            );
        }

        // One module replacement handler per call serves up to three insertion points: receiver
        // channel before default modules, receiver channel after default modules, and sender
        // channel after default modules.
        ModulesReplacementHandler modulesReplacementHandler = new ModulesReplacementHandler(conversionInputData.getModuleReplacements(),
            conversionInputData.getMigrationLogData(), resultFromPreviousStage, routingInfo);

        parentVertex = modulesReplacementHandler.replaceCustomModulesWithGroovyScripts(
            channelData,
            parentVertex,
            GroovyScriptForModuleReplacement.Position.BEFORE_DEFAULT_MODULES
        );

        // A resolved mapping decides by its own SYNC type; only without a mapping does the ICO's
        // BEST_EFFORT processing type count. Example: an ASYNC mapping under BEST_EFFORT gives
        // false, because the mapping takes precedence.
        boolean syncInterface = (operationMappingEntity != null && OperationMappingEntity.OperationMappingType.SYNC.equals(operationMappingEntity.getOperationMappingType()))
            || (operationMappingEntity == null && ProcessingType.BEST_EFFORT.equals(conversionInputData.getIcoParameters().getScenarioProcessingType()));

        // These flags record whether any component was appended after the request-reply, which
        // decides whether a custom end event is added later.
        boolean requestReplyElementWasCreated = false;
        boolean hasElementsAfterRequestReply = false;

        if (syncInterface) {
            // The request-reply becomes the new tail and also receives the message flow edge to
            // the receiver, so the synchronous path skips that edge at the end.
            parentVertex = addRequestReplyElement(resultFromPreviousStage, conversionInputData, parentVertex);
            CPIFlowComponent requestReplyElement = parentVertex;
            requestReplyElementWasCreated = true;

            parentVertex = modulesReplacementHandler.replaceCustomModulesWithGroovyScripts(
                channelData,
                parentVertex,
                GroovyScriptForModuleReplacement.Position.AFTER_DEFAULT_MODULES
            );

            // If scripts were appended, the tail has moved past the request-reply and the flag is
            // set.
            if (!requestReplyElement.getId().equals(parentVertex.getId())) {
                hasElementsAfterRequestReply = true;
            }
        }

        // Response-side mapping steps run for asynchronous interfaces too, but they only set the
        // flag when a request-reply was created.
        if (operationMappingEntity != null) {
            CPIFlowComponent previousCpiFlowComponent = parentVertex;
            parentVertex = operationMappingHandler.addResponseMappingPrograms(
                resultFromPreviousStage,
                conversionInputData,
                parentVertex,
                operationMappingEntity,
                routingInfo
            );
            if (requestReplyElementWasCreated && !previousCpiFlowComponent.getId().equals(parentVertex.getId())) {
                hasElementsAfterRequestReply = true;
            }

            previousCpiFlowComponent = parentVertex;
            parentVertex = operationMappingHandler.addAdditionalComponentAfterMappingPrograms(
                resultFromPreviousStage,
                parentVertex,
                operationMappingEntity,
                routingInfo
            );
            if (requestReplyElementWasCreated && !previousCpiFlowComponent.getId().equals(parentVertex.getId())) {
                hasElementsAfterRequestReply = true;
            }
        }

        // On a synchronous interface with inbound processing, the sender channel's
        // after-default-modules scripts are appended last among the response-side steps.
        if (syncInterface) {
            InboundProcessing inboundProcessing = conversionInputData.getIntegratedConfiguration().getInboundProcessing();
            if (inboundProcessing != null) {
                CPIFlowComponent previousCpiFlowComponent = parentVertex;

                // The sender channel is looked up in the same channel map by the inbound
                // processing's communication channel id.
                ChannelData senderChannelData = conversionInputData.getChannelsMap().get(inboundProcessing.getCommunicationChannel());

                parentVertex = modulesReplacementHandler.replaceCustomModulesWithGroovyScripts(
                    senderChannelData,
                    parentVertex,
                    GroovyScriptForModuleReplacement.Position.AFTER_DEFAULT_MODULES
                );

                if (!previousCpiFlowComponent.getId().equals(parentVertex.getId())) {
                    hasElementsAfterRequestReply = true;
                }
            }
        }

        // Unlike the mapping steps, this check does not require a request-reply, so any component
        // appended here sets the flag.
        CPIFlowComponent previousCpiFlowComponent = parentVertex;
        parentVertex = addFileContentConverterIfNecessary(
            resultFromPreviousStage,
            parentVertex,
            channelData,
            "XML to CSV",
            routingInfo
        );

        if (!previousCpiFlowComponent.getId().equals(parentVertex.getId())) {
            hasElementsAfterRequestReply = true;
        }

        // The custom end event is added only under the LOCAL_PROCESSES profile and only when
        // something follows the request-reply or the content conversion.
        if (hasElementsAfterRequestReply && ProfileType.LOCAL_PROCESSES.equals(conversionInputData.getMigrationOptions().getProfileType())) {
            parentVertex = addCustomEndEvent(resultFromPreviousStage, conversionInputData, parentVertex, routingInfo);
        }

        // Under the B2B profile an XSLT mapping component is appended just before the end event.
        if (ProfileType.B2B_SCENARIO.equals(conversionInputData.getMigrationOptions().getProfileType())) {
            parentVertex = addNextVertex(
                resultFromPreviousStage,
                parentVertex,
                CPIFlowComponentUtils.createXsltMappingComponent(
                    "B2B XSLT Transformer",
                    "B2B_XSLT_transformer",
                    routingInfo
                )
            );
        }

        // B2B flows end with a plain end event; every other profile ends with an end message
        // event.
        CPIComponentType endEventType = ProfileType.B2B_SCENARIO.equals(conversionInputData.getMigrationOptions().getProfileType())
            ? CPIComponentType.END_EVENT
            : CPIComponentType.END_MESSAGE_EVENT;

        // The index counts existing end events of the chosen type. Example: two END_MESSAGE_EVENT
        // components already in the graph give "End Event 3" with element index 3.
        int endEventIndex = resultFromPreviousStage.calculateCountOfComponentsByType(endEventType) + 1;
        CPIFlowComponent endEventComponent = new CpiEndEventComponent(
            endEventType,
            "End Event " + endEventIndex,
            defineReceiverInfo(conversionInputData, receiverInterfaceRule),
            routingInfo
        );
        endEventComponent.setElementIndex(endEventIndex);
        // The edge name is derived from the current tail, so it is computed before the end event
        // is added.
        SequenceFlowEdge toEndEventEdge = new SequenceFlowEdge(
            resultFromPreviousStage.defineSequenceFlowEdgeNameByCPIFlowComponent(parentVertex)
        );
        resultFromPreviousStage.addVertex(endEventComponent);
        resultFromPreviousStage.addEdge(parentVertex, endEventComponent, toEndEventEdge);

        // Asynchronous non-B2B flows link the end event to the receiver; synchronous flows already
        // linked the request-reply, and B2B flows get no such edge here.
        if (!syncInterface && !ProfileType.B2B_SCENARIO.equals(conversionInputData.getMigrationOptions().getProfileType())) {
            addReceiverMessageFlowEdge(resultFromPreviousStage, conversionInputData, endEventComponent);
        }

        return Collections.emptyList();
    }

    /**
     * For IDoc and IDoc AAE adapters, appends a content modifier that creates a SapMessageID
     * header from SAP_MessageProcessingLogID; other adapters and a null channel return the tail
     * unchanged.
     */
    private CPIFlowComponent addSapMessageIdContentModifierIfNecessary(MainProcessConversionResult resultFromPreviousStage, CPIFlowComponent parentVertex, RoutingInfo routingInfo, ChannelData channelData) {
        if (channelData == null) {
            return parentVertex;
        }
        // The adapter type is resolved from the adapter metadata name, so a channel whose metadata
        // name maps to neither IDoc type adds nothing.
        String adapterName = channelData.getCommunicationChannel().getAdapterMetadata().getName();
        AdapterType adapterType = AdapterType.createFromAdapterMetadataName(adapterName);
        if (AdapterType.IDOC.equals(adapterType) || AdapterType.IDOC_AAE.equals(adapterType)) {
            ContentModifier contentModifier = ContentModifier.builder()
                .bodyType(ContentModifierBodyType.EXPRESSION)
                .propertyTable("")
                .headerTable("<row><cell id='Action'>Create</cell><cell id='Type'>header</cell><cell id='Value'>SAP_MessageProcessingLogID</cell><cell id='Default'></cell><cell id='Name'>SapMessageID</cell><cell id='Datatype'></cell></row>")
                .wrapContent("")
                .build();
            parentVertex = addNextVertex(
                resultFromPreviousStage,
                parentVertex,
                CPIFlowComponentUtils.createContentModifier(contentModifier, "Set SapMessageID", routingInfo)
            );
        }
        return parentVertex;
    }

    /**
     * Resolves the rule's operation mapping id to its entity. A null id returns null without
     * logging, an unknown id logs a warning and returns null, and a known id must have mapping
     * programs.
     */
    private OperationMappingEntity getOperationMappingEntity(ConversionInputData conversionInputData, DesignObjectID operationMappingId) {
        OperationMappingEntity operationMappingEntity = null;
        if (operationMappingId != null) {
            operationMappingEntity = conversionInputData.getOperationMappingEntityMap().get(operationMappingId);

            if (operationMappingEntity == null) {
                MigrationLogger.addMessage(
                    conversionInputData.getMigrationLogData(),
                    MigrationLogType.WARNING,
                    MigrationLogStage.RECEIVER_PROCESSING_HANDLING,
                    String.format("Can't find operationMappingEntity by %s. Try forcible synchronization to restore linking.", operationMappingId),
                    operationMappingId.getName()
                );
            } else {
                // CollectionUtils.isEmpty is true for both a null and an empty program list, so
                // either case aborts the conversion.
                if (CollectionUtils.isEmpty(operationMappingEntity.getMappingPrograms())) {
                    throw new ConversionException(
                        String.format("No message mappings or archive programs were found for operation mapping '%s'", operationMappingId)
                    );
                }
            }
        }

        return operationMappingEntity;
    }

    /**
     * Builds the receiver info for the end event. A synchronous operation uses the ICO's own
     * interface and sender party and component; otherwise the receiver interface and receiver
     * party and component are used.
     */
    private String defineReceiverInfo(ConversionInputData conversionInputData,
                                      IntegratedConfigurationReceiverInterfaceRule receiverInterfaceRule) {
        OperationEntity operationEntity = getOperationEntity(
            conversionInputData.getOperationEntityMap(),
            conversionInputData.getIntegratedConfiguration(),
            receiverInterfaceRule.getOperation()
        );
        // A null synchronous flag or a missing operation entity is treated as asynchronous.
        if (operationEntity != null && Boolean.TRUE.equals(operationEntity.getSynchronous())) {
            MessageHeaderID integratedConfigurationID = conversionInputData.getIntegratedConfiguration()
                .getIntegratedConfigurationID();
            return MigrationUtils.buildPiReceiverInfo(
                integratedConfigurationID.getInterfaceName(),
                integratedConfigurationID.getInterfaceNamespace(),
                integratedConfigurationID.getSenderPartyID(),
                integratedConfigurationID.getSenderComponentID()
            );
        } else {
            return MigrationUtils.buildPiReceiverInfo(
                conversionInputData.getReceiverInterface().getName(),
                conversionInputData.getReceiverInterface().getNamespace(),
                conversionInputData.getReceiver().getPartyID(),
                conversionInputData.getReceiver().getComponentID()
            );
        }
    }

    /**
     * Appends a request-reply that carries second-stage info (receiver interface with receiver
     * party and component) and third-stage info (receiver interface with the ICO sender party and
     * component), then links it to the receiver.
     */
    private CPIFlowComponent addRequestReplyElement(MainProcessConversionResult resultFromPreviousStage,
                                                    ConversionInputData conversionInputData,
                                                    CPIFlowComponent parentVertex) {
        String secondStagePiReceiverInfo = define2ndStagePiReceiverInfo(conversionInputData);
        String thirdStagePiReceiverInfo = define3rdStagePiReceiverInfo(conversionInputData);

        parentVertex = addNextVertex(
            resultFromPreviousStage,
            parentVertex,
            createRequestReply(
                resultFromPreviousStage,
                secondStagePiReceiverInfo,
                thirdStagePiReceiverInfo,
                conversionInputData.calculateRoutingInfo()
            )
        );
        addReceiverMessageFlowEdge(resultFromPreviousStage, conversionInputData, parentVertex);

        return parentVertex;
    }

    /**
     * Numbered from existing request-reply components, e.g. "Request Reply 2" when one already
     * exists.
     */
    private CPIFlowComponent createRequestReply(MainProcessConversionResult resultFromPreviousStage,
                                                String secondStagePiReceiverInfo,
                                                String thirdStagePiReceiverInfo, RoutingInfo routingInfo) {
        return new CpiRequestReplyComponent(
            String.format("Request Reply %d", resultFromPreviousStage.calculateCountOfComponentsByType(CPIComponentType.REQUEST_REPLY) + 1),
            secondStagePiReceiverInfo,
            thirdStagePiReceiverInfo,
            routingInfo
        );
    }

    /**
     * The header row deletes headers matching the name pattern GarravanCustomEndEvent. It is numbered
     * as a content modifier, e.g. "CM3: Custom End Event" when two content modifiers exist.
     */
    private CPIFlowComponent addCustomEndEvent(MainProcessConversionResult resultFromPreviousStage,
                                               ConversionInputData conversionInputData,
                                               CPIFlowComponent parentVertex, RoutingInfo routingInfo) {
        ContentModifier contentModifier = ContentModifier.builder()
            .bodyType(ContentModifierBodyType.CONSTANT)
            .propertyTable("")
            .headerTable("<row><cell id='Action'>Delete</cell><cell id='Type'>constant</cell><cell id='Value'></cell><cell id='Default'></cell><cell id='Name'>$name=GarravanCustomEndEvent</cell><cell id='Datatype'></cell></row>")
            .wrapContent("")
            .build();
        String contentModifierName = String.format(
            "CM%d: Custom End Event",
            resultFromPreviousStage.calculateCountOfComponentsByType(CPIComponentType.CONTENT_MODIFIER) + 1
        );
        // The custom end event carries fourth-stage info, the same values the synchronous branch
        // of defineReceiverInfo builds.
        parentVertex = addNextVertex(resultFromPreviousStage, parentVertex,
            CPIFlowComponentUtils.createCustomEndEventComponent(
                contentModifier,
                contentModifierName,
                define4thStagePiReceiverInfo(conversionInputData),
                routingInfo
            )
        );
        return parentVertex;
    }

    /**
     * Second-stage info pairs the receiver interface with the receiver's own party and component.
     */
    private String define2ndStagePiReceiverInfo(ConversionInputData conversionInputData) {
        return MigrationUtils.buildPiReceiverInfo(
            conversionInputData.getReceiverInterface().getName(),
            conversionInputData.getReceiverInterface().getNamespace(),
            conversionInputData.getReceiver().getPartyID(),
            conversionInputData.getReceiver().getComponentID()
        );
    }

    /**
     * Third-stage info keeps the receiver interface but takes party and component from the ICO
     * sender.
     */
    private String define3rdStagePiReceiverInfo(ConversionInputData conversionInputData) {
        return MigrationUtils.buildPiReceiverInfo(
            conversionInputData.getReceiverInterface().getName(),
            conversionInputData.getReceiverInterface().getNamespace(),
            conversionInputData.getIntegratedConfiguration().getIntegratedConfigurationID().getSenderPartyID(),
            conversionInputData.getIntegratedConfiguration().getIntegratedConfigurationID().getSenderComponentID()
        );
    }

    /**
     * Fourth-stage info takes interface, namespace, party and component all from the ICO's message
     * header id.
     */
    private String define4thStagePiReceiverInfo(ConversionInputData conversionInputData) {
        MessageHeaderID integratedConfigurationID = conversionInputData.getIntegratedConfiguration().getIntegratedConfigurationID();
        return MigrationUtils.buildPiReceiverInfo(
            integratedConfigurationID.getInterfaceName(),
            integratedConfigurationID.getInterfaceNamespace(),
            integratedConfigurationID.getSenderPartyID(),
            integratedConfigurationID.getSenderComponentID()
        );
    }
}
