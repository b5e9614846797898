/*
 * Builds parts of a migrated integration flow graph from an integrated configuration. It finds an
 * XSLT for a communication channel through a chain of fallback keys, runs it on the channel
 * payload with scenario parameters, and copies the results onto a message flow edge. For
 * receivers, the channel is found through outbound processing, a receiver vertex is reused or
 * created, and a channel mapping and log messages are recorded whether or not an XSLT exists.
 * Other helpers append sequence-flow vertices, insert a Groovy converter for CSV file channels,
 * and look up operation entities with and without an operation suffix. The conversion result is
 * shared mutable state: vertices, edges, channel mappings and external properties build up on it
 * across calls.
 */
package com.garravan.irt.devops.pitocpimigration.conversion;

import com.garravan.integration.directory.dto.CommunicationChannel;
import com.garravan.integration.directory.dto.CommunicationChannelDirection;
import com.garravan.integration.directory.dto.CommunicationChannelID;
import com.garravan.integration.directory.dto.DesignObjectID;
import com.garravan.integration.directory.dto.IntegratedConfiguration750;
import com.garravan.integration.directory.dto.OutboundProcessing;
import com.garravan.irt.common.model.enumeration.AdapterType;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.devops.pitocpimigration.conversion.xslt.XlstTransformationResult;
import com.garravan.irt.devops.pitocpimigration.conversion.xslt.XsltData;
import com.garravan.irt.devops.pitocpimigration.conversion.xslt.XsltKey;
import com.garravan.irt.devops.pitocpimigration.conversion.xslt.XsltTransformer;
import com.garravan.irt.devops.pitocpimigration.dto.ChannelMapping;
import com.garravan.irt.devops.pitocpimigration.dto.ProfileType;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogData;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogStage;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogType;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogger;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIComponentType;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIFlowComponent;
import com.garravan.irt.devops.pitocpimigration.model.edge.CPIIFlowEdge;
import com.garravan.irt.devops.pitocpimigration.model.edge.MessageFlowEdge;
import com.garravan.irt.devops.pitocpimigration.model.edge.SequenceFlowEdge;
import com.garravan.irt.devops.pitocpimigration.model.operation.OperationEntity;
import com.garravan.irt.devops.pitocpimigration.utils.MigrationUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds no instance state, so every method works only on the result and input objects passed in;
 * subclasses call the protected helpers during their own stages.
 */
public class ConversionHandlerOperations {

    public static final String CMD_VARIANT_URI_PROPERTY = "cmdVariantUri";
    public static final String ACTIVITY_TYPE_PROPERTY = "activityType";
    public static final String COMPONENT_VERSION_PROPERTY = "componentVersion";

    /**
     * Takes the XSLT map, log data and profile type from the input and delegates to the static
     * lookup, so both overloads use the same fallback chain.
     */
    protected XsltData findXsltData(ConversionInputData conversionInputData, XsltKey xsltKey) {
        Map<XsltKey, XsltData> xsltMap = conversionInputData.getXsltMap();
        MigrationLogData migrationLogData = conversionInputData.getMigrationLogData();
        ProfileType profileType = conversionInputData.getMigrationOptions().getProfileType();
        return findXsltData(xsltMap, xsltKey, migrationLogData, profileType);
    }

    /**
     * An empty or missing "ComponentType" leaves the edge's type and name unchanged. The "Name"
     * parameter is overwritten with the edge's current name only when that key is already present,
     * so the parameter map never gains a Name entry it did not have.
     */
    public static void setComponentTypeAndName(ConversionResult conversionResult, MessageFlowEdge messageFlowEdge, Map<String, String> extensionElements) {
        String componentType = extensionElements.get("ComponentType");
        if (StringUtils.isNotEmpty(componentType)) {
            messageFlowEdge.setComponentType(componentType);
            messageFlowEdge.setName(conversionResult.defineMessageFlowEdgeNameByComponentType(componentType));
        }
        if (messageFlowEdge.getParameters().containsKey("Name")) {
            messageFlowEdge.getParameters().put("Name", messageFlowEdge.getName());
        }
    }

    /**
     * Tries three keys in order: the full key; direction plus adapter type, with ANY in place of
     * the adapter type for the B2B profile; and direction plus UNDEFINED. For example, a B2B
     * sender key that misses first tries (SENDER, ANY), then (SENDER, UNDEFINED). Only a hit on
     * the third key is logged.
     */
    public static XsltData findXsltData(Map<XsltKey, XsltData> xsltMap, XsltKey xsltKey, MigrationLogData migrationLogData, ProfileType profileType) {
        XsltData xsltData = xsltMap.get(xsltKey);
        if (xsltData != null) {
            return xsltData;
        }
        // If xslt is not found by the full key, try to find it by direction and adapter type only (ANY adapter type for B2B scenarios)
        xsltData = xsltMap.get(XsltKey.builder()
            .direction(xsltKey.getDirection())
            .adapterType(ProfileType.B2B_SCENARIO.equals(profileType) ? AdapterType.ANY : xsltKey.getAdapterType())
            .build());
        if (xsltData != null) {
            return xsltData;
        }
        // If it is still not found, try to find xslt for UNDEFINED adapter type
        xsltData = xsltMap.get(XsltKey.builder()
            .direction(xsltKey.getDirection())
            .adapterType(AdapterType.UNDEFINED)
            .build());

        if (xsltData != null) {
            // A sender fallback is only a warning, but a receiver fallback is logged as manual
            // action, because the default receiver template's address has to be changed by hand.
            if (CommunicationChannelDirection.SENDER.equals(xsltKey.getDirection())) {
                MigrationLogger.addMessage(migrationLogData, MigrationLogType.WARNING, MigrationLogStage.SENDER_PROCESSING_HANDLING,
                    String.format("XSLT file is not found for (direction='%s', adapterType='%s'). http/sender-default.xslt will be used",
                        xsltKey.getDirection(), xsltKey.getAdapterType()), xsltKey.toString());
            } else {
                MigrationLogger.addMessage(migrationLogData, MigrationLogType.MANUAL_ACTION_REQUIRED, MigrationLogStage.RECEIVER_PROCESSING_HANDLING,
                    String.format("XSLT file is not found for (direction='%s', adapterType='%s'). process-direct/receiver-default.xslt will be used." +
                            " Please update its address manually.",
                        xsltKey.getDirection(), xsltKey.getAdapterType()), xsltKey.toString());
            }
        }
        // Null means none of the three keys matched and nothing was logged; callers then go
        // through handleXsltAbsence.
        return xsltData;
    }

    /**
     * The edge is kept but flagged as having no XSLT. A mapping without a template id is still
     * recorded so the channel appears in the mapping list, and the log entry is tagged with the
     * key's component.
     */
    protected void handleXsltAbsence(MainProcessConversionResult conversionResult, ConversionInputData conversionInputData, XsltKey xsltKey,
                                     MessageFlowEdge messageFlowEdge, MigrationLogStage migrationLogStage) {
        messageFlowEdge.setXsltFound(false);
        addChannelMapping(conversionResult, xsltKey, null);
        MigrationLogger.addMessage(conversionInputData.getMigrationLogData(), MigrationLogType.MANUAL_ACTION_REQUIRED, migrationLogStage,
            String.format("XSLT file is not found by '%s'. Message Flow will be skipped. " +
                "You either need to prepare a corresponding XSLT file or add a Message Flow manually after migration", xsltKey), xsltKey.getComponent());
    }

    /**
     * Appends one mapping per call with no duplicate check, so two calls for the same key add two
     * entries. The template id stays unset when xsltData is null.
     */
    protected void addChannelMapping(MainProcessConversionResult conversionResult, XsltKey xsltKey, XsltData xsltData) {
        ChannelMapping channelMapping = new ChannelMapping();
        channelMapping.setXsltKey(xsltKey);
        if (xsltData != null) {
            channelMapping.setMigrationTemplateId(xsltData.getMigrationTemplateId());
        }
        conversionResult.getChannelsMapping().add(channelMapping);
    }

    protected void handleXsltTransformation(MainProcessConversionResult conversionResult,
                                            ConversionInputData conversionInputData,
                                            MessageFlowEdge messageFlowEdge,
                                            ChannelData channelData,
                                            XsltKey xsltKey,
                                            XsltData xsltData,
                                            MigrationLogStage migrationLogStage) {
        // Any exception from building parameters, transforming, renaming or logging is wrapped in
        // a ConversionException with the cause attached.
        try {
            XsltTransformer xsltTransformer = new XsltTransformer();
            final Map<String, Object> parameters = conversionInputData.getIflowParameters().toMap();
            // Blank sender party and component IDs become empty strings, so the stylesheet always
            // receives both parameters.
            parameters.put("senderParty",
                StringUtils.defaultIfBlank(conversionInputData.getIntegratedConfiguration().getIntegratedConfigurationID().getSenderPartyID(), ""));
            parameters.put("senderComponent",
                StringUtils.defaultIfBlank(conversionInputData.getIntegratedConfiguration().getIntegratedConfigurationID().getSenderComponentID(),
                    ""));
            // Interface parameters are added only when a receiver interface exists; otherwise the
            // stylesheet gets neither of them.
            if (conversionInputData.getReceiverInterface() != null) {
                parameters.put("receiverInterfaceName", StringUtils.defaultIfBlank(conversionInputData.getReceiverInterface().getName(), ""));
                parameters.put("receiverInterfaceNamespace", StringUtils.defaultIfBlank(conversionInputData.getReceiverInterface().getNamespace(), ""));
            }
            // A null or UNDEFINED scenario processing type is passed as the title of BEST_EFFORT.
            final ProcessingType scenarioProcessingType = conversionInputData.getIcoParameters().getScenarioProcessingType();
            parameters.put("scenarioProcessingType",
                scenarioProcessingType == null || ProcessingType.UNDEFINED.equals(scenarioProcessingType) ?
                    ProcessingType.BEST_EFFORT.getTitle() :
                    scenarioProcessingType.getTitle());

            XlstTransformationResult xlstTransformationResult = xsltTransformer.transform(xsltData.getXsltPayload(), channelData.getPayload(), parameters);
            Map<String, String> extensionElements = xlstTransformationResult.getExtensionElements();
            // Renaming has to run before the elements are copied onto the edge, so that the edge
            // receives the rewritten {{key}} references.
            renameExternalParametersIfNecessary(conversionResult, xlstTransformationResult, extensionElements);
            messageFlowEdge.getParameters().putAll(extensionElements);
            // Runs after putAll, so a "Name" element produced by the stylesheet is replaced by the
            // name derived from ComponentType when that parameter exists.
            setComponentTypeAndName(conversionResult, messageFlowEdge, extensionElements);
            messageFlowEdge.setExternalCallType(xlstTransformationResult.getExternalCallType());

            // On this path the mapping is recorded only after the transformation has succeeded,
            // and it carries the template id.
            addChannelMapping(conversionResult, xsltKey, xsltData);

            // Each message from the transformation is logged under the caller's stage and tagged
            // with the edge name, which may just have been set from ComponentType.
            xlstTransformationResult.getMigrationLogTypeToMessagesMap().forEach((type, messages) ->
                messages.forEach(message -> MigrationLogger.addMessage(conversionInputData.getMigrationLogData(),
                    type,
                    migrationLogStage,
                    message,
                    messageFlowEdge.getName()))
            );
        } catch (Exception ex) {
            throw new ConversionException("Can't complete XSLT transformation: ", ex);
        }
    }

    /**
     * Merges one transformation's external properties into the flow-wide map. A key that is
     * already present with an equal value is reused. With a different value, suffixes _2, _3 and
     * so on are tried until a key is free or holds the same value. Example: the map has host=a and
     * the transformation yields host=b; ++i makes i 2, so host_2=b is stored and "{{host}}" in the
     * element values becomes "{{host_2}}".
     */
    protected void renameExternalParametersIfNecessary(MainProcessConversionResult conversionResult, XlstTransformationResult xlstTransformationResult, Map<String, String> extensionElements) {
        Map<String, String> iflowExternalProperties = conversionResult.getIflowExternalProperties();
        // handle conflict of names
        for (Map.Entry<String, String> entry : xlstTransformationResult.getExternalProperties().entrySet()) {
            String oldKey = entry.getKey();
            String value = entry.getValue();

            String newKey = oldKey;
            int i = 1;
            while (iflowExternalProperties.containsKey(newKey) && !value.equals(iflowExternalProperties.get(newKey))) {
                newKey = String.format("%s_%d", oldKey, ++i);
            }
            iflowExternalProperties.put(newKey, value);

            // And then it's necessary to change all {{old key}} to {{new key}}
            if (newKey.equals(oldKey)) {
                continue;
            }
            // Values are changed in place through setValue, and replace changes every occurrence
            // of the macro in a value; keys are never touched.
            for (Map.Entry<String, String> extensionElementEntry : extensionElements.entrySet()) {
                String extensionElementEntryValue = extensionElementEntry.getValue();
                final String oldKeyMacro = String.format("{{%s}}", oldKey);
                if (extensionElementEntryValue.contains(oldKeyMacro)) {
                    extensionElementEntry.setValue(extensionElementEntryValue.replace(oldKeyMacro, String.format("{{%s}}", newKey)));
                }
            }
        }
    }

    /**
     * The input must carry a receiver interface, because its name and namespace are read without a
     * null check. Missing adapter metadata passes an empty name to createFromAdapterMetadataName,
     * and a missing channel ID gives an empty channel. The interface part is "name|namespace", for
     * example "Order|" when the namespace is blank.
     */
    private XsltKey buildXsltKey(ConversionInputData conversionInputData, CommunicationChannel communicationChannel) {
        return XsltKey.builder()
            .direction(communicationChannel.getDirection())
            .adapterType(AdapterType.createFromAdapterMetadataName(communicationChannel.getAdapterMetadata() != null ? communicationChannel.getAdapterMetadata().getName() : ""))
            .component(conversionInputData.getReceiver().toString())
            .interfaceNameAndNs(String.format("%s|%s",
                StringUtils.defaultIfBlank(conversionInputData.getReceiverInterface().getName(), ""),
                StringUtils.defaultIfBlank(conversionInputData.getReceiverInterface().getNamespace(), "")))
            .channel(communicationChannel.getCommunicationChannelID() != null ? communicationChannel.getCommunicationChannelID().toString() : "")
            .build();
    }

    /**
     * Several calls for the same receiver share one RECEIVER vertex, matched by type and built
     * name, and a new vertex is added only on the first call. The message flow edge is always
     * added, even when no channel or XSLT was found; it is then only flagged with xsltFound false.
     */
    protected void addReceiverMessageFlowEdge(MainProcessConversionResult resultFromPreviousStage,
                                              ConversionInputData conversionInputData,
                                              CPIFlowComponent sourceComponent) {
        final String receiverName = MigrationUtils.buildCPIFlowComponentName(conversionInputData.getReceiver().toString());
        CPIFlowComponent receiverComponent = resultFromPreviousStage.vertexSet()
            .stream()
            .filter(v -> v.getCpiComponentType().equals(CPIComponentType.RECEIVER) && v.getName().equals(receiverName))
            .findAny()
            .orElseGet(() -> {
                final CPIFlowComponent recComponent = new CPIFlowComponent(CPIComponentType.RECEIVER, receiverName, conversionInputData.calculateRoutingInfo());
                resultFromPreviousStage.addVertex(recComponent);
                return recComponent;
            });

        final MessageFlowEdge receiverMessageFlowEdge = createReceiverMessageFlowEdge(resultFromPreviousStage, conversionInputData);
        resultFromPreviousStage.addEdge(sourceComponent, receiverComponent, receiverMessageFlowEdge);
    }

    /**
     * Mirrors handleXsltAbsence but always logs at the receiver stage, naming the receiver and
     * interface because no channel exists to name.
     */
    private void handleReceiverChannelAbsence(MainProcessConversionResult conversionResult, ConversionInputData conversionInputData, XsltKey xsltKey,
                                              MessageFlowEdge messageFlowEdge) {
        messageFlowEdge.setXsltFound(false);
        addChannelMapping(conversionResult, xsltKey, null);
        MigrationLogger.addMessage(conversionInputData.getMigrationLogData(), MigrationLogType.MANUAL_ACTION_REQUIRED, MigrationLogStage.RECEIVER_PROCESSING_HANDLING,
                String.format("Channel is not found for Receiver %s, Interface %s|%s", conversionInputData.getReceiver(), conversionInputData.getReceiverInterface().getName(), conversionInputData.getReceiverInterface().getNamespace()), xsltKey.getComponent());
    }

    /**
     * There are four outcomes. No matching outbound processing gives a flagged edge, and an ID
     * absent from the channels map throws. A channel with no XSLT gives a flagged edge, and
     * otherwise the edge is filled by the transformation.
     */
    private MessageFlowEdge createReceiverMessageFlowEdge(MainProcessConversionResult conversionResult, ConversionInputData conversionInputData) {
        MessageFlowEdge receiverMessageFlowEdge = new MessageFlowEdge();

        CommunicationChannelID communicationChannelID = findCommunicationChannelID(conversionInputData);
        if (communicationChannelID == null) {
            // A channel with only the receiver direction set still yields a key with the receiver
            // component and interface, so the mapping and log entry identify what is missing.
            CommunicationChannel fakeCommunicationChannel = new CommunicationChannel();
            fakeCommunicationChannel.setDirection(CommunicationChannelDirection.RECEIVER);

            XsltKey xsltKey = buildXsltKey(conversionInputData, fakeCommunicationChannel);
            handleReceiverChannelAbsence(conversionResult, conversionInputData, xsltKey, receiverMessageFlowEdge);

            return receiverMessageFlowEdge;
        }

        ChannelData channelData = conversionInputData.getChannelsMap().get(communicationChannelID);
        if (channelData == null) {
            // An ID from outbound processing with no loaded channel data stops the conversion
            // instead of producing an edge.
            throw new ConversionException(String.format("Can't find channelData by %s", communicationChannelID));
        }

        XsltKey xsltKey = buildXsltKey(conversionInputData, channelData.getCommunicationChannel());
        XsltData xsltData = findXsltData(conversionInputData, xsltKey);
        if (xsltData == null) {
            handleXsltAbsence(conversionResult, conversionInputData, xsltKey, receiverMessageFlowEdge, MigrationLogStage.RECEIVER_PROCESSING_HANDLING);
            return receiverMessageFlowEdge;
        }

        handleXsltTransformation(conversionResult, conversionInputData, receiverMessageFlowEdge,
            channelData, xsltKey, xsltData, MigrationLogStage.RECEIVER_PROCESSING_HANDLING);

        return receiverMessageFlowEdge;
    }

    /**
     * The edge name is derived from the parent vertex. Returning the added vertex lets callers
     * chain steps, each new vertex becoming the next parent.
     */
    protected CPIFlowComponent addNextVertex(MainProcessConversionResult resultFromPreviousStage, CPIFlowComponent parentVertex, CPIFlowComponent vertex) {
        resultFromPreviousStage.addVertex(vertex);
        CPIIFlowEdge connection = new SequenceFlowEdge(resultFromPreviousStage.defineSequenceFlowEdgeNameByCPIFlowComponent(parentVertex));
        resultFromPreviousStage.addEdge(parentVertex, vertex, connection);
        return vertex;
    }

    /**
     * The first outbound processing whose receiver and receiver interface both equal the input's
     * wins. An empty list or no match gives null, which callers treat as a missing channel.
     */
    protected CommunicationChannelID findCommunicationChannelID(ConversionInputData conversionInputData) {
        List<OutboundProcessing> outboundProcessingList = conversionInputData.getIntegratedConfiguration().getOutboundProcessing();
        CommunicationChannelID communicationChannelID = null;
        for (OutboundProcessing outboundProcessing : outboundProcessingList) {
            if (outboundProcessing.getReceiver().equals(conversionInputData.getReceiver()) &&
                outboundProcessing.getReceiverInterface().equals(conversionInputData.getReceiverInterface())) {
                communicationChannelID = outboundProcessing.getCommunicationChannel();
                break;
            }
        }
        return communicationChannelID;
    }

    /**
     * Returns the new tail of the chain. The parent is returned unchanged when channel data is
     * null or the message protocol is not exactly "FileCSV"; otherwise a Groovy script vertex is
     * linked after the parent with an unnamed sequence edge and becomes the new tail.
     */
    protected CPIFlowComponent addFileContentConverterIfNecessary(MainProcessConversionResult conversionResult, CPIFlowComponent parentVertex, ChannelData channelData, String cpiComponentName, RoutingInfo routingInfo) {
        if (channelData == null) {
            return parentVertex;
        }
        if ("FileCSV".equals(channelData.getCommunicationChannel().getMessageProtocol())) {
            String groovyScriptName = MigrationUtils.buildContentConverterGroovyScriptName(channelData.getCommunicationChannel().getCommunicationChannelID());
            CPIFlowComponent groovyScriptComponent = CPIFlowComponentUtils.createGroovyScriptComponent(groovyScriptName, cpiComponentName, routingInfo);
            conversionResult.addVertex(groovyScriptComponent);
            conversionResult.addEdge(parentVertex, groovyScriptComponent, new SequenceFlowEdge());

            parentVertex = groovyScriptComponent;
        }

        return parentVertex;
    }

    /**
     * Find operation both with specific name and without
     */
    protected OperationEntity getOperationEntity(Map<DesignObjectID, OperationEntity> operationEntityMap, IntegratedConfiguration750 integratedConfiguration, String operation) {
        // A null operation gives null without any map lookup.
        if (operation == null) {
            return null;
        }

        // When the sender interface has a software component version, IDs are built by
        // MigrationUtils and looked up directly, trying the specific-operation ID before the plain
        // one.
        if (StringUtils.isNotEmpty(integratedConfiguration.getInboundProcessing().getSenderInterfaceSoftwareComponentVersion())) {
            DesignObjectID operationIdWithSpecificOperationName = MigrationUtils.buildOperationIdWithSpecificOperationName(integratedConfiguration, operation);
            OperationEntity operationEntity = operationEntityMap.get(operationIdWithSpecificOperationName);
            if (operationEntity == null) {
                DesignObjectID operationIdWithoutSpecificOperationName = MigrationUtils.buildOperationIdWithoutSpecificOperationName(integratedConfiguration, operation);
                operationEntity = operationEntityMap.get(operationIdWithoutSpecificOperationName);
            }

            return operationEntity;
        } else {
            // Without a version, the map is copied with keys reduced to name and namespace, so
            // other ID fields are ignored. When two entries share name and namespace, the one put
            // last in iteration order wins.
            Map<DesignObjectID, OperationEntity> map = new HashMap<>();
            for (Map.Entry<DesignObjectID, OperationEntity> entry : operationEntityMap.entrySet()) {
                map.put(DesignObjectID.builder().name(entry.getKey().getName()).namespace(entry.getKey().getNamespace()).build(), entry.getValue());
            }

            // The specific name is "interface.operation"; for example, interface SalesOrder and
            // operation create give "SalesOrder.create".
            DesignObjectID operationIdWithSpecificOperationName = DesignObjectID.builder()
                .name(String.format("%s.%s", integratedConfiguration.getIntegratedConfigurationID().getInterfaceName(), operation))
                .namespace(integratedConfiguration.getIntegratedConfigurationID().getInterfaceNamespace())
                .build();

            OperationEntity operationEntity = map.get(operationIdWithSpecificOperationName);
            if (operationEntity == null) {
                // Falls back to the bare interface name in the same namespace; null is returned
                // when neither key matches.
                DesignObjectID operationIdWithoutSpecificOperationName =  DesignObjectID.builder()
                    .name(integratedConfiguration.getIntegratedConfigurationID().getInterfaceName())
                    .namespace(integratedConfiguration.getIntegratedConfigurationID().getInterfaceNamespace())
                    .build();
                operationEntity = map.get(operationIdWithoutSpecificOperationName);
            }
            return operationEntity;
        }
    }

}
