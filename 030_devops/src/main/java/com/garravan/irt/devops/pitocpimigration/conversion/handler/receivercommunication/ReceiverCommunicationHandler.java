/*
 * Turns one receiver interface rule into a chain of flow components that is appended to the graph
 * in resultFromPreviousStage, ending in an end event. Each step takes the current tail vertex
 * (parentVertex), may add components after it, and returns the new tail, so the order of calls in
 * handle sets the order of the components in the flow. Pipeline inbound and conversion profiles
 * get only an end event. Other profiles go through, in order: a message ID header, mapping
 * parameters, request mappings, custom module scripts, a request-reply step for synchronous
 * scenarios, response mappings, a file content converter, profile-specific steps and the end
 * event. Both return paths give an empty list, so no follow-up inputs come from this handler.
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
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps no per-call state in fields; every component and edge produced by handle is written into
 * the MainProcessConversionResult passed in.
 */
public class ReceiverCommunicationHandler extends ConversionHandler {

    private static final Logger log = LoggerFactory.getLogger(ReceiverCommunicationHandler.class);

    /**
     * Adds the mapping programs and the extra components placed around them, on both the request
     * and the response side.
     */
    private final OperationMappingHandler operationMappingHandler;

    private final MappingParametersHandler mappingParametersHandler;

    /**
     * Builds its own helper handlers, so each instance of this class has its own operation mapping
     * and mapping parameters handlers.
     */
    public ReceiverCommunicationHandler() {
        this.operationMappingHandler = new OperationMappingHandler(new MessageMappingHandler(), new ArchiveProgramHandler());
        this.mappingParametersHandler = new MappingParametersHandler();
    }

    @Override
    public List<ConversionInputData> handle(
        MainProcessConversionResult resultFromPreviousStage,
        ConversionInputData conversionInputData
    ) {
        log.debug(
            "#handle(MainProcessConversionResult resultFromPreviousStage, ConversionInputData conversionInputData): {}, {}",
            resultFromPreviousStage,
            conversionInputData
        );
        // Tail of the chain built so far; each step below reassigns it to the last component it
        // added, or leaves it unchanged when it adds nothing.
        CPIFlowComponent parentVertex = conversionInputData.getParentVertex();

        ProfileType profileType = conversionInputData.getMigrationOptions().getProfileType();

        // These profiles stop here: only an end event is attached to the incoming tail, with no
        // mappings, request-reply or receiver message flow.
        if (ProfileType.isPipelineInboundProcessingOrConversionProfile(profileType)) {
            // Numbers the new end event after the existing message end events, so with two already
            // in the graph it is named "End Event 3" and gets index 3.
            int endEventIndex = resultFromPreviousStage.calculateCountOfComponentsByType(CPIComponentType.END_MESSAGE_EVENT) + 1;
            CPIFlowComponent endEventComponent = new CpiEndEventComponent(
                CPIComponentType.END_MESSAGE_EVENT,
                "End Event " + endEventIndex
            );
            endEventComponent.setElementIndex(endEventIndex);
            resultFromPreviousStage.addVertex(endEventComponent);
            // Unlike the end event at the bottom of handle, this edge is created without a name.
            resultFromPreviousStage.addEdge(parentVertex, endEventComponent, new SequenceFlowEdge());
            return Collections.emptyList();
        }

        IntegratedConfigurationReceiverInterfaceRule receiverInterfaceRule = conversionInputData.getReceiverInterfaceRule();
        RoutingInfo routingInfo = conversionInputData.calculateRoutingInfo();

        //channel data can be null
        CommunicationChannelID communicationChannelID = findCommunicationChannelID(conversionInputData);
        // Yields null when the map has no entry for the channel ID;
        // addSapMessageIdContentModifierIfNecessary then adds nothing.
        ChannelData channelData = conversionInputData.getChannelsMap().get(communicationChannelID);

        // The message ID header is set first, before the parameter modifier and any mapping, so it
        // comes before all mappings in the flow.
        parentVertex = addSapMessageIdContentModifierIfNecessary(resultFromPreviousStage, parentVertex, routingInfo, channelData);
        parentVertex = mappingParametersHandler.addContentModifierWithParametersIfNecessary(
            resultFromPreviousStage,
            conversionInputData.getReceiverInterfaceRule().getMappingParameters(),
            parentVertex,
            routingInfo
        );

        // Null when the rule has no mapping or the mapping entity is not in the map; an entity
        // with no mapping programs raises ConversionException instead.
        OperationMappingEntity operationMappingEntity = getOperationMappingEntity(
            conversionInputData,
            receiverInterfaceRule.getMapping()
        );
        if (operationMappingEntity != null) {
            // Components that belong before the mappings are added first, then the request-side
            // mapping programs, which chain from that new tail.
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

        // One replacement handler serves the receiver channel before and after the default modules
        // and, for synchronous scenarios, the sender channel too.
        ModulesReplacementHandler modulesReplacementHandler = new ModulesReplacementHandler(
            conversionInputData.getModuleReplacements(),
            conversionInputData.getMigrationLogData(),
            resultFromPreviousStage,
            routingInfo
        );
        // Scripts that replace custom modules placed before the default modules go right after the
        // request mappings, ahead of any request-reply step.
        parentVertex = modulesReplacementHandler.replaceCustomModulesWithGroovyScripts(
            channelData,
            parentVertex,
            GroovyScriptForModuleReplacement.Position.BEFORE_DEFAULT_MODULES
        );

        // Since && binds tighter than ||, this reads: the mapping exists and is SYNC, or there is
        // no mapping and the scenario processing type is BEST_EFFORT. A SYNC mapping gives true
        // whatever the processing type; a missing mapping depends only on the processing type.
        boolean syncInterface = operationMappingEntity != null
            && OperationMappingEntity.OperationMappingType.SYNC.equals(operationMappingEntity.getOperationMappingType())
            || operationMappingEntity == null && ProcessingType.BEST_EFFORT.equals(conversionInputData.getIcoParameters()
            .getScenarioProcessingType());

        // Together these decide whether a custom end event is needed: the flag is set when any
        // step after the request-reply adds a component.
        boolean requestReplyElementWasCreated = false;
        boolean hasElementsAfterRequestReply = false;

        if (syncInterface) {
            // A synchronous scenario cannot run with the pipeline outbound profile, so conversion
            // stops here before any request-reply is added.
            if (ProfileType.PIPELINE_OUTBOUND.equals(profileType)) {
                throw new ConversionException("Pipeline Outbound profile is not allowed for synchronous scenarios");
            } else {
                parentVertex = addRequestReplyElement(resultFromPreviousStage, conversionInputData, parentVertex);
                // Holds the request-reply vertex so the check below can tell whether the module
                // scripts added anything after it.
                CPIFlowComponent requestReplyElement = parentVertex;
                requestReplyElementWasCreated = true;
                parentVertex = modulesReplacementHandler.replaceCustomModulesWithGroovyScripts(
                    channelData,
                    parentVertex,
                    GroovyScriptForModuleReplacement.Position.AFTER_DEFAULT_MODULES
                );
                // A different ID means the tail moved past the request-reply, so at least one
                // script component follows it.
                if (!requestReplyElement.getId().equals(parentVertex.getId())) {
                    hasElementsAfterRequestReply = true;
                }
            }
        }

        boolean hasSplitter = false;
        if (operationMappingEntity != null) {
            // Each mapping step below is bracketed by a before/after ID comparison; a change only
            // counts as "after request-reply" when one was created.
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

            // Kept for the pipeline outbound step, where a splitter adds the split index to the
            // unique ID.
            hasSplitter = operationMappingEntity.getAdditionalComponents().getSplitter().isPresent();
        }

        if (syncInterface) {
            // In a synchronous scenario the response goes back through the sender side, so the
            // sender channel's after-default module scripts are appended here, after the response
            // mappings.
            InboundProcessing inboundProcessing = conversionInputData.getIntegratedConfiguration().getInboundProcessing();
            if (inboundProcessing != null) {
                CPIFlowComponent previousCpiFlowComponent = parentVertex;
                // The sender channel is looked up in the same map as the receiver channel, keyed
                // by the inbound processing's communication channel.
                ChannelData senderChannelData = conversionInputData.getChannelsMap().get(inboundProcessing.getCommunicationChannel());
                parentVertex = modulesReplacementHandler.replaceCustomModulesWithGroovyScripts(
                    senderChannelData,
                    parentVertex,
                    GroovyScriptForModuleReplacement.Position.AFTER_DEFAULT_MODULES
                );
                // Inside this block syncInterface is true and the profile is not pipeline
                // outbound, so a request-reply exists and any added script follows it.
                if (!previousCpiFlowComponent.getId().equals(parentVertex.getId())) {
                    hasElementsAfterRequestReply = true;
                }
            }
        }

        CPIFlowComponent previousCpiFlowComponent = parentVertex;
        // A converter added here sets the flag whether or not a request-reply exists, unlike the
        // mapping checks above.
        parentVertex = addFileContentConverterIfNecessary(resultFromPreviousStage, parentVertex, channelData, "XML to CSV", routingInfo);
        if (!previousCpiFlowComponent.getId().equals(parentVertex.getId())) {
            hasElementsAfterRequestReply = true;
        }

        // A custom end event is only added for the local processes profile, and only when
        // something was placed after the request-reply.
        if (hasElementsAfterRequestReply && ProfileType.LOCAL_PROCESSES.equals(profileType)) {
            parentVertex = addCustomEndEvent(
                resultFromPreviousStage,
                conversionInputData,
                parentVertex,
                routingInfo
            );
        }

        // The B2B profile gets an XSLT mapping step before its end event.
        if (ProfileType.B2B_SCENARIO.equals(profileType)) {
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

        // Only asynchronous flows reach this for pipeline outbound, since synchronous ones were
        // rejected above.
        if (ProfileType.PIPELINE_OUTBOUND.equals(profileType)) {
            parentVertex = addUniqueIdContentModifier(resultFromPreviousStage, parentVertex, routingInfo, hasSplitter);
        }

        // B2B flows end in a plain end event; all other profiles end in a message end event, and
        // each type is numbered on its own.
        CPIComponentType endEventType = ProfileType.B2B_SCENARIO.equals(profileType)
            ? CPIComponentType.END_EVENT
            : CPIComponentType.END_MESSAGE_EVENT;
        // Counting only the chosen type means, for example, one existing END_EVENT and three
        // END_MESSAGE_EVENTs give "End Event 2" for B2B and "End Event 4" otherwise.
        int endEventIndex = resultFromPreviousStage.calculateCountOfComponentsByType(endEventType) + 1;
        CPIFlowComponent endEventComponent = new CpiEndEventComponent(
            endEventType,
            "End Event " + endEventIndex,
            defineReceiverInfo(conversionInputData, receiverInterfaceRule),
            routingInfo
        );

        endEventComponent.setElementIndex(endEventIndex);
        // The edge name is derived from the tail component, so the last edge gets whatever name
        // the result assigns for that kind of component.
        SequenceFlowEdge toEndEventEdge = new SequenceFlowEdge(
            resultFromPreviousStage.defineSequenceFlowEdgeNameByCPIFlowComponent(parentVertex)
        );

        resultFromPreviousStage.addVertex(endEventComponent);
        resultFromPreviousStage.addEdge(parentVertex, endEventComponent, toEndEventEdge);

        // Synchronous flows already got their receiver message flow from the request-reply
        // element, and B2B flows get none, so only asynchronous non-B2B flows link the end event
        // to the receiver.
        if (!syncInterface && !ProfileType.B2B_SCENARIO.equals(profileType)) {
            addReceiverMessageFlowEdge(resultFromPreviousStage, conversionInputData, endEventComponent);
        }

        return Collections.emptyList();
    }

    /**
     * Adds a content modifier that creates a header holding the message processing log ID, only
     * when the receiver channel uses the IDOC or IDOC_AAE adapter. It returns parentVertex
     * unchanged when channelData is null or the adapter is any other type.
     */
    private CPIFlowComponent addSapMessageIdContentModifierIfNecessary(
        MainProcessConversionResult resultFromPreviousStage,
        CPIFlowComponent parentVertex,
        RoutingInfo routingInfo,
        ChannelData channelData
    ) {
        if (channelData == null) {
            return parentVertex;
        }

        // The adapter type is derived from the adapter metadata name; any name that maps to
        // neither IDOC type skips the modifier.
        String adapterName = channelData.getCommunicationChannel().getAdapterMetadata().getName();
        AdapterType adapterType = AdapterType.createFromAdapterMetadataName(adapterName);
        if (AdapterType.IDOC.equals(adapterType) || AdapterType.IDOC_AAE.equals(adapterType)) {
            ContentModifier contentModifier = ContentModifier
                .builder()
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
     * Resolves the operation mapping of a receiver rule. A null ID gives null with no log; an ID
     * missing from the map logs a warning and gives null, so handle goes on without mappings; an
     * entity found with an empty or null program list throws ConversionException.
     */
    private OperationMappingEntity getOperationMappingEntity(
        ConversionInputData conversionInputData,
        DesignObjectID operationMappingId
    ) {
        OperationMappingEntity operationMappingEntity = null;

        if (operationMappingId != null) {
            operationMappingEntity = conversionInputData.getOperationMappingEntityMap().get(operationMappingId);
            if (operationMappingEntity == null) {
                MigrationLogger.addMessage(
                    conversionInputData.getMigrationLogData(),
                    MigrationLogType.WARNING,
                    MigrationLogStage.RECEIVER_PROCESSING_HANDLING,
                    String.format(
                        "Can't find operationMappingEntity by %s. Try forcible synchronization to restore linking.",
                        operationMappingId
                    ),
                    operationMappingId.getName()
                );
            } else if (CollectionUtils.isEmpty(operationMappingEntity.getMappingPrograms())) {
                throw new ConversionException(
                    String.format("No message mappings or archive programs were found for operation mapping '%s'", operationMappingId)
                );
            }
        }
        return operationMappingEntity;
    }

    /**
     * Builds the receiver info stored on the end event. When the operation is marked synchronous,
     * it uses the integrated configuration's interface and sender party/component, the same values
     * as define4thStagePiReceiverInfo; otherwise it uses the receiver interface and receiver
     * party/component, the same values as define2ndStagePiReceiverInfo.
     */
    private String defineReceiverInfo(ConversionInputData conversionInputData, IntegratedConfigurationReceiverInterfaceRule receiverInterfaceRule) {
        OperationEntity operationEntity = getOperationEntity(
            conversionInputData.getOperationEntityMap(),
            conversionInputData.getIntegratedConfiguration(),
            receiverInterfaceRule.getOperation()
        );
        // The operation mapping goes into the receiver info only when the integrated configuration
        // has rules with the same interface but different operation mappings; otherwise null is
        // passed.
        boolean hasReceiverInterfaceRulesWithTheSameInterfaceButDifferentOperationMappings = conversionInputData.getIcoParameters()
            .isHasReceiverInterfaceRulesWithTheSameInterfaceButDifferentOperationMappings();
        // Boolean.TRUE.equals treats a null synchronous flag as not synchronous, so an operation
        // of unknown mode takes the receiver-side branch.
        if (operationEntity != null && Boolean.TRUE.equals(operationEntity.getSynchronous())) {
            MessageHeaderID integratedConfigurationID = conversionInputData.getIntegratedConfiguration().getIntegratedConfigurationID();
            return MigrationUtils.buildPiReceiverInfo(
                integratedConfigurationID.getInterfaceName(),
                integratedConfigurationID.getInterfaceNamespace(),
                integratedConfigurationID.getSenderPartyID(),
                integratedConfigurationID.getSenderComponentID(),
                hasReceiverInterfaceRulesWithTheSameInterfaceButDifferentOperationMappings ? conversionInputData.getOperationMapping() : null
            );
        } else {
            return MigrationUtils.buildPiReceiverInfo(
                conversionInputData.getReceiverInterface().getName(),
                conversionInputData.getReceiverInterface().getNamespace(),
                conversionInputData.getReceiver().getPartyID(),
                conversionInputData.getReceiver().getComponentID(),
                hasReceiverInterfaceRulesWithTheSameInterfaceButDifferentOperationMappings ? conversionInputData.getOperationMapping() : null
            );
        }
    }

    /**
     * Appends a request-reply component that carries both second and third stage receiver info,
     * marks it for the mappings local process, and draws the receiver message flow from it. The
     * returned vertex is the request-reply itself, which handle uses to detect later additions.
     */
    private CPIFlowComponent addRequestReplyElement(
        MainProcessConversionResult resultFromPreviousStage,
        ConversionInputData conversionInputData,
        CPIFlowComponent parentVertex
    ) {
        // The second stage pairs the receiver interface with the receiver's party and component;
        // the third pairs the same interface with the integrated configuration's sender party and
        // component.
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
        // Sets the mappings local process marker only on the request-reply, not on the components
        // around it.
        parentVertex.setPutInMappingsLocalProcess(true);
        addReceiverMessageFlowEdge(resultFromPreviousStage, conversionInputData, parentVertex);
        return parentVertex;
    }

    /**
     * Names the element after the existing request-reply count, so with none yet it is "Request
     * Reply 1".
     */
    private CPIFlowComponent createRequestReply(
        MainProcessConversionResult resultFromPreviousStage,
        String secondStagePiReceiverInfo,
        String thirdStagePiReceiverInfo,
        RoutingInfo routingInfo
    ) {
        return new CpiRequestReplyComponent(
            String.format(
                "Request Reply %d",
                resultFromPreviousStage.calculateCountOfComponentsByType(CPIComponentType.REQUEST_REPLY) + 1
            ),
            secondStagePiReceiverInfo,
            thirdStagePiReceiverInfo,
            routingInfo
        );
    }

    /**
     * Appends a content modifier that sets the SplitMessageID property from an expression built
     * from the UniqueID header. With a splitter and branch ID "2" the value becomes
     * "${header.UniqueID}_${property.CamelSplitIndex}_2"; with neither it stays
     * "${header.UniqueID}".
     */
    private CPIFlowComponent addUniqueIdContentModifier(
        MainProcessConversionResult resultFromPreviousStage,
        CPIFlowComponent parentVertex,
        RoutingInfo routingInfo,
        boolean hasSplitter
    ) {
        StringBuilder uniqueIdBuilder = new StringBuilder("${header.UniqueID}");
        // Appending the split index gives each split part its own ID instead of all parts sharing
        // the header value.
        if (hasSplitter) {
            uniqueIdBuilder.append("_${property.CamelSplitIndex}");
        }
        //add the routing branch id to keep the id unique across branches
        if (StringUtils.isNotEmpty(routingInfo.getRoutingBranchId())) {
            uniqueIdBuilder.append("_").append(routingInfo.getRoutingBranchId());
        }
        String uniqueId = uniqueIdBuilder.toString();

        // Only the property table is filled; the header table and wrap content are empty, so no
        // headers are touched by this modifier.
        ContentModifier contentModifier = ContentModifier
            .builder()
            .bodyType(ContentModifierBodyType.EXPRESSION)
            .propertyTable(
                String.format(
                    "<row>" +
                        "<cell id='Action'>Create</cell>" +
                        "<cell id='Type'>expression</cell>" +
                        "<cell id='Value'>%s</cell>" +
                        "<cell id='Default'></cell>" +
                        "<cell id='Name'>SplitMessageID</cell>" +
                        "<cell id='Datatype'>java.lang.String</cell>" +
                        "</row>",
                    uniqueId
                )
            )
            .headerTable("")
            .wrapContent("")
            .build();
        parentVertex = addNextVertex(
            resultFromPreviousStage,
            parentVertex,
            CPIFlowComponentUtils.createContentModifier(contentModifier, "Set unique ID", routingInfo)
        );

        return parentVertex;
    }

    /**
     * Adds a content modifier that deletes headers matching GarravanCustomEndEvent and ends the
     * branch with receiver info from the integrated configuration. Its name counts existing
     * content modifiers, so with three present it is "CM4: Custom End Event".
     */
    private CPIFlowComponent addCustomEndEvent(
        MainProcessConversionResult resultFromPreviousStage,
        ConversionInputData conversionInputData,
        CPIFlowComponent parentVertex,
        RoutingInfo routingInfo
    ) {
        // The header table uses a name pattern with Delete, so any header whose name matches is
        // removed rather than a single exact name.
        ContentModifier contentModifier = ContentModifier
            .builder()
            .bodyType(ContentModifierBodyType.CONSTANT)
            .propertyTable("")
            .headerTable("<row><cell id='Action'>Delete</cell><cell id='Type'>constant</cell><cell id='Value'></cell><cell id='Default'></cell><cell id='Name'>$name=GarravanCustomEndEvent</cell><cell id='Datatype'></cell></row>")
            .wrapContent("")
            .build();
        String contentModifierName = String.format(
            "CM%d: Custom End Event",
            resultFromPreviousStage.calculateCountOfComponentsByType(CPIComponentType.CONTENT_MODIFIER) + 1
        );
        // The returned tail is the custom end event component, and handle attaches the normal end
        // event after it.
        parentVertex = addNextVertex(
            resultFromPreviousStage,
            parentVertex,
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
     * Second stage receiver info: receiver interface plus the receiver's own party and component,
     * with the operation mapping under the same condition as in defineReceiverInfo.
     */
    private String define2ndStagePiReceiverInfo(ConversionInputData conversionInputData) {
        return MigrationUtils.buildPiReceiverInfo(
            conversionInputData.getReceiverInterface().getName(),
            conversionInputData.getReceiverInterface().getNamespace(),
            conversionInputData.getReceiver().getPartyID(),
            conversionInputData.getReceiver().getComponentID(),
            conversionInputData.getIcoParameters()
                .isHasReceiverInterfaceRulesWithTheSameInterfaceButDifferentOperationMappings()
                ? conversionInputData.getOperationMapping()
                : null
        );
    }

    /**
     * Third stage receiver info: keeps the receiver interface but takes party and component from
     * the integrated configuration's sender.
     */
    private String define3rdStagePiReceiverInfo(ConversionInputData conversionInputData) {
        return MigrationUtils.buildPiReceiverInfo(
            conversionInputData.getReceiverInterface().getName(),
            conversionInputData.getReceiverInterface().getNamespace(),
            conversionInputData.getIntegratedConfiguration().getIntegratedConfigurationID().getSenderPartyID(),
            conversionInputData.getIntegratedConfiguration().getIntegratedConfigurationID().getSenderComponentID(),
            conversionInputData.getIcoParameters()
                .isHasReceiverInterfaceRulesWithTheSameInterfaceButDifferentOperationMappings()
                ? conversionInputData.getOperationMapping()
                : null
        );
    }

    /**
     * Fourth stage receiver info: interface name, namespace and sender all come from the
     * integrated configuration ID, with no receiver values at all.
     */
    private String define4thStagePiReceiverInfo(ConversionInputData conversionInputData) {
        MessageHeaderID integratedConfigurationID = conversionInputData.getIntegratedConfiguration().getIntegratedConfigurationID();
        return MigrationUtils.buildPiReceiverInfo(
            integratedConfigurationID.getInterfaceName(),
            integratedConfigurationID.getInterfaceNamespace(),
            integratedConfigurationID.getSenderPartyID(),
            integratedConfigurationID.getSenderComponentID(),
            conversionInputData.getIcoParameters()
                .isHasReceiverInterfaceRulesWithTheSameInterfaceButDifferentOperationMappings()
                ? conversionInputData.getOperationMapping()
                : null
        );
    }
}
