/*
 * Builds the sender end of a migrated integration flow graph: a sender vertex joined by a message
 * flow edge to a start event, followed by a chain of steps chosen by the migration profile type.
 * handle drives the work and calls createSenderMessageFlowEdge, which describes the sender edge in
 * one of three ways: a found XSLT, a missing XSLT, or a missing sender channel. Each step-adding
 * helper appends a vertex to the shared MainProcessConversionResult, links it from the previous
 * vertex with a sequence flow edge and returns it. The returned vertex becomes the attachment
 * point for the next step. The last vertex is passed to later stages inside a copied
 * ConversionInputData.
 */
package com.garravan.irt.devops.pitocpimigration.conversion.handler.sendercomminication;

import com.garravan.integration.directory.dto.CommunicationChannel;
import com.garravan.integration.directory.dto.CommunicationChannelDirection;
import com.garravan.integration.directory.dto.CommunicationChannelID;
import com.garravan.integration.directory.dto.CommunicationComponentID;
import com.garravan.integration.directory.dto.InboundProcessing;
import com.garravan.integration.directory.dto.IntegratedConfiguration750;
import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.irt.common.model.enumeration.AdapterType;
import com.garravan.irt.devops.pitocpimigration.conversion.CPIFlowComponentUtils;
import com.garravan.irt.devops.pitocpimigration.conversion.ChannelData;
import com.garravan.irt.devops.pitocpimigration.conversion.ConversionException;
import com.garravan.irt.devops.pitocpimigration.conversion.ConversionHandler;
import com.garravan.irt.devops.pitocpimigration.conversion.ConversionInputData;
import com.garravan.irt.devops.pitocpimigration.conversion.MainProcessConversionResult;
import com.garravan.irt.devops.pitocpimigration.conversion.ModulesReplacementHandler;
import com.garravan.irt.devops.pitocpimigration.conversion.xslt.XsltData;
import com.garravan.irt.devops.pitocpimigration.conversion.xslt.XsltKey;
import com.garravan.irt.devops.pitocpimigration.dto.GroovyScriptForModuleReplacement;
import com.garravan.irt.devops.pitocpimigration.dto.ProfileType;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogStage;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogType;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogger;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIComponentType;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIFlowComponent;
import com.garravan.irt.devops.pitocpimigration.model.edge.MessageFlowEdge;
import com.garravan.irt.devops.pitocpimigration.model.edge.SequenceFlowEdge;
import com.garravan.irt.devops.pitocpimigration.model.operation.additionalcomponents.ContentModifier;
import com.garravan.irt.devops.pitocpimigration.model.operation.additionalcomponents.ContentModifierBodyType;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Conversion stage for the sender side; the XSLT, channel mapping and file converter helpers it
 * calls are inherited, since this class does not define them.
 */
public class SenderCommunicationHandler extends ConversionHandler {

    private static final Logger log = LoggerFactory.getLogger(SenderCommunicationHandler.class);

    /**
     * Supplied through the constructor and kept for the lifetime of the handler.
     */
    private final FileContentConverterGenerator fileContentConverterGenerator;

    @Override
    public List<ConversionInputData> handle(MainProcessConversionResult mainProcessConversionResult, ConversionInputData conversionInputData) {

        ProfileType profileType = conversionInputData.getMigrationOptions().getProfileType();

        IntegratedConfiguration750 integratedConfiguration = conversionInputData.getIntegratedConfiguration();

        // The sender vertex is named from the sender party and component IDs; the same name later
        // fills the SAP_Sender header, and buildXsltKey builds its component from the same two
        // IDs.
        CPIFlowComponent senderComponent = new CPIFlowComponent(
            CPIComponentType.SENDER,
            CommunicationComponentID.builder()
                .partyID(integratedConfiguration.getIntegratedConfigurationID().getSenderPartyID())
                .componentID(integratedConfiguration.getIntegratedConfigurationID().getSenderComponentID())
                .build()
                .toString()
        );
        mainProcessConversionResult.addVertex(senderComponent);

        // Every flow gets exactly one start event, and it is the first parent in the chain of
        // processing steps.
        CPIFlowComponent startMessageEventComponent = new CPIFlowComponent(
            CPIComponentType.START_MESSAGE_EVENT,
            "Start Event"
        );
        mainProcessConversionResult.addVertex(startMessageEventComponent);

        MessageFlowEdge senderMessageFlowEdge = createSenderMessageFlowEdge(mainProcessConversionResult, conversionInputData);

        mainProcessConversionResult.addEdge(senderComponent, startMessageEventComponent, senderMessageFlowEdge);

        // Tracks the tail of the linear chain; each helper call replaces it with the vertex it
        // just appended.
        CPIFlowComponent nextParentVertex = startMessageEventComponent;

        InboundProcessing inboundProcessing = conversionInputData.getIntegratedConfiguration().getInboundProcessing();

        // Outbound pipeline flows skip the file content converter and module replacement scripts,
        // but their sender edge is still built from the channel above.
        if (inboundProcessing != null && !ProfileType.PIPELINE_OUTBOUND.equals(profileType)) {
            CommunicationChannelID communicationChannelID = inboundProcessing.getCommunicationChannel();
            ChannelData channelData = conversionInputData.getChannelsMap().get(communicationChannelID);

            // The helper may return the same vertex unchanged when no converter is added, so the
            // chain stays intact either way.
            nextParentVertex = addFileContentConverterIfNecessary(mainProcessConversionResult, nextParentVertex, channelData, "CSV to XML", null);

            // The last constructor argument is passed as null in this sender context.
            ModulesReplacementHandler modulesReplacementHandler = new ModulesReplacementHandler(
                conversionInputData.getModuleReplacements(),
                conversionInputData.getMigrationLogData(),
                mainProcessConversionResult,
                null
            );
            // Only scripts positioned BEFORE_DEFAULT_MODULES are placed here, after the optional
            // converter and before any SAP header modifier.
            nextParentVertex = modulesReplacementHandler.replaceCustomModulesWithGroovyScripts(
                channelData,
                nextParentVertex,
                GroovyScriptForModuleReplacement.Position.BEFORE_DEFAULT_MODULES
            );
        }

        // Decides which content modifiers close the sender chain. Any other profile value adds
        // nothing, and the start event or the last module step stays the tail.
        switch (profileType) {
            case SINGLE_PROCESS:
            case LOCAL_PROCESSES:
                // Single and local process flows get one modifier that saves the payload and sets
                // sender headers.
                nextParentVertex = addSapSenderModifier(
                    mainProcessConversionResult,
                    conversionInputData,
                    nextParentVertex,
                    senderComponent.getName()
                );
                break;

            case PIPELINE_INBOUND:
                // Inbound pipeline flows get two modifiers in sequence: SAP headers first, then
                // the unique ID taken from the run ID header.
                nextParentVertex = addSetHeadersModifierForInboundIFlow(
                    mainProcessConversionResult,
                    conversionInputData,
                    nextParentVertex,
                    senderComponent.getName()
                );
                nextParentVertex = addSetUniqueIdForInboundIFlow(mainProcessConversionResult, conversionInputData, nextParentVertex);
                // Records a fixed value under the JMS_Outgoing key in the flow's external
                // properties; only the inbound pipeline profile sets it.
                mainProcessConversionResult.getIflowExternalProperties().put("JMS_Outgoing", "PIPQ01");
                break;

            case PIPELINE_OUTBOUND:
                // Outbound pipeline flows get a single header modifier with no SAP_Sender header.
                nextParentVertex = addSetHeadersModifierForOutboundIFlow(mainProcessConversionResult, conversionInputData, nextParentVertex);
                break;

            default:
                break;
        }

        // Copies the input and sets the tail vertex as parent, so the next stage attaches after
        // the last step added here and not after the start event.
        ConversionInputData inputForNextStages = new ConversionInputData(conversionInputData).withParentVertex(nextParentVertex);

        return Collections.singletonList(inputForNextStages);
    }

    /**
     * Returns a new edge whose state is filled by one of three paths. With no inbound processing,
     * a placeholder channel stands in. With a channel but no XSLT found, the XSLT-absence handler
     * runs. Otherwise the XSLT transformation handler runs. Throws ConversionException when
     * inbound processing names a channel that is absent from the channels map.
     */
    private MessageFlowEdge createSenderMessageFlowEdge(MainProcessConversionResult conversionResult, ConversionInputData conversionInputData) {
        MessageFlowEdge senderMessageFlowEdge = new MessageFlowEdge();

        InboundProcessing inboundProcessing = conversionInputData.getIntegratedConfiguration().getInboundProcessing();

        if (inboundProcessing == null) {
            // no sender channel configured: build the key from a placeholder sender channel
            CommunicationChannel fakeCommunicationChannel = new CommunicationChannel();
            // Only the direction is set, so buildXsltKey falls back to an adapter name of "" and a
            // channel of "" for this placeholder.
            fakeCommunicationChannel.setDirection(CommunicationChannelDirection.SENDER);

            XsltKey xsltKey = buildXsltKey(conversionInputData, fakeCommunicationChannel);
            handleSenderChannelAbsence(conversionResult, conversionInputData, xsltKey, senderMessageFlowEdge);
        } else {
            CommunicationChannelID communicationChannelID = inboundProcessing.getCommunicationChannel();
            // Looks up by channel ID; a miss means the channel was never loaded into the map.
            ChannelData channelData = conversionInputData.getChannelsMap().get(communicationChannelID);

            if (channelData == null) {
                throw new ConversionException(String.format("Can't find channelData by %s", communicationChannelID));
            } else {
                XsltKey xsltKey = buildXsltKey(conversionInputData, channelData.getCommunicationChannel());
                // The key built from the real channel decides whether a stored XSLT exists for
                // this sender, interface and channel.
                XsltData xsltData = findXsltData(conversionInputData, xsltKey);
                if (xsltData == null) {
                    handleXsltAbsence(
                        conversionResult,
                        conversionInputData,
                        xsltKey,
                        senderMessageFlowEdge,
                        MigrationLogStage.SENDER_PROCESSING_HANDLING
                    );
                } else {
                    handleXsltTransformation(
                        conversionResult,
                        conversionInputData,
                        senderMessageFlowEdge,
                        channelData,
                        xsltKey,
                        xsltData,
                        MigrationLogStage.SENDER_PROCESSING_HANDLING
                    );
                }
            }
        }

        return senderMessageFlowEdge;
    }

    /**
     * The key combines channel direction, adapter type, sender component, interface name with
     * namespace, and channel ID. Null metadata or a null channel ID becomes "". For interface
     * Order with a blank namespace, interfaceNameAndNs becomes "Order|"; with both blank it
     * becomes "|". The separator keeps name and namespace apart, so two different pairs do not
     * produce the same text.
     */
    private XsltKey buildXsltKey(ConversionInputData conversionInputData, CommunicationChannel communicationChannel) {
        MessageHeaderID integratedConfigurationID = conversionInputData.getIntegratedConfiguration().getIntegratedConfigurationID();

        return XsltKey.builder()
            .direction(communicationChannel.getDirection())
            .adapterType(AdapterType.createFromAdapterMetadataName(communicationChannel.getAdapterMetadata() != null ? communicationChannel.getAdapterMetadata().getName() : ""))
            .component(CommunicationComponentID.builder()
                .partyID(integratedConfigurationID.getSenderPartyID())
                .componentID(integratedConfigurationID.getSenderComponentID())
                .build().toString())
            .interfaceNameAndNs(String.format(
                "%s|%s",
                StringUtils.defaultIfBlank(integratedConfigurationID.getInterfaceName(), ""),
                StringUtils.defaultIfBlank(integratedConfigurationID.getInterfaceNamespace(), "")
            ))
            .channel(communicationChannel.getCommunicationChannelID() != null ? communicationChannel.getCommunicationChannelID().toString() : "")
            .build();
    }

    /**
     * Handles flows with no sender channel. It marks the edge as having no XSLT, registers a
     * channel mapping with no data for the key, and logs a manual-action message under the sender
     * component.
     */
    private void handleSenderChannelAbsence(MainProcessConversionResult conversionResult, ConversionInputData conversionInputData, XsltKey xsltKey, MessageFlowEdge messageFlowEdge) {
        messageFlowEdge.setXsltFound(false);

        addChannelMapping(conversionResult, xsltKey, null);

        MigrationLogger.addMessage(
            conversionInputData.getMigrationLogData(),
            MigrationLogType.MANUAL_ACTION_REQUIRED,
            MigrationLogStage.SENDER_PROCESSING_HANDLING,
            String.format("Channel is not found for Sender %s", xsltKey.getComponent()),
            xsltKey.getComponent()
        );
    }

    /**
     * Creates three exchange properties: originalPayload holds the current body, initialRunning
     * holds the constant true, and TenantName comes from the TENANT_NAME system environment value.
     * Sets SAP_Sender to the sender vertex name and SAP_MessageType to the interface name, then
     * appends the modifier after previousComponent.
     */
    private CPIFlowComponent addSapSenderModifier(MainProcessConversionResult resultFromPreviousStage,
                                                  ConversionInputData conversionInputData,
                                                  CPIFlowComponent previousComponent,
                                                  String senderName) {

        ContentModifier contentModifier = ContentModifier.builder()
            .bodyType(ContentModifierBodyType.EXPRESSION)
            .propertyTable("<row><cell id='Action'>Create</cell><cell id='Type'>expression</cell><cell id='Value'>${body}</cell><cell id='Default'></cell><cell id='Name'>originalPayload</cell><cell id='Datatype'></cell></row>" +
                "<row><cell id='Action'>Create</cell><cell id='Type'>constant</cell><cell id='Value'>true</cell><cell id='Default'></cell><cell id='Name'>initialRunning</cell><cell id='Datatype'></cell></row>" +
                "<row><cell id='Action'>Create</cell><cell id='Type'>expression</cell><cell id='Value'>${sysenv.TENANT_NAME}</cell><cell id='Default'></cell><cell id='Name'>TenantName</cell><cell id='Datatype'></cell></row>")
            .headerTable(String.format(
                "<row><cell id='Action'>Create</cell><cell id='Type'>constant</cell><cell id='Value'>%s</cell><cell id='Default'></cell><cell id='Name'>SAP_Sender</cell><cell id='Datatype'></cell></row>" +
                    "<row><cell id='Action'>Create</cell><cell id='Type'>constant</cell><cell id='Value'>%s</cell><cell id='Default'></cell><cell id='Name'>SAP_MessageType</cell><cell id='Datatype'></cell></row>",
                senderName,
                conversionInputData.getIntegratedConfiguration().getIntegratedConfigurationID().getInterfaceName()
            ))
            .wrapContent("")
            .build();

        // Routing info comes from the input data, so the modifier carries the same routing as the
        // rest of this flow.
        CPIFlowComponent sapSenderModifier = CPIFlowComponentUtils.createContentModifier(contentModifier, "Add SAP_Sender", conversionInputData.calculateRoutingInfo());
        resultFromPreviousStage.addVertex(sapSenderModifier);
        // A sequence flow edge, unlike the message flow edge from the sender, links consecutive
        // processing steps.
        resultFromPreviousStage.addEdge(previousComponent, sapSenderModifier, new SequenceFlowEdge());

        // Returning the new vertex lets handle advance the chain tail.
        return sapSenderModifier;

    }

    /**
     * Sets only the TenantName property and the SAP_MessageType header; SAP_Sender is not written
     * in outbound pipeline flows.
     */
    private CPIFlowComponent addSetHeadersModifierForOutboundIFlow(MainProcessConversionResult resultFromPreviousStage,
                                                                   ConversionInputData conversionInputData,
                                                                   CPIFlowComponent previousComponent) {

        ContentModifier contentModifier = ContentModifier.builder()
            .bodyType(ContentModifierBodyType.EXPRESSION)
            .propertyTable("<row><cell id='Action'>Create</cell><cell id='Type'>expression</cell><cell id='Value'>${sysenv.TENANT_NAME}</cell><cell id='Default'></cell><cell id='Name'>TenantName</cell><cell id='Datatype'></cell></row>")
            .headerTable(String.format(
                "<row><cell id='Action'>Create</cell><cell id='Type'>constant</cell><cell id='Value'>%s</cell><cell id='Default'></cell><cell id='Name'>SAP_MessageType</cell><cell id='Datatype'></cell></row>",
                conversionInputData.getIntegratedConfiguration().getIntegratedConfigurationID().getInterfaceName()
            ))
            .wrapContent("")
            .build();

        CPIFlowComponent cpiFlowComponent = CPIFlowComponentUtils.createContentModifier(contentModifier, "Set Headers", conversionInputData.calculateRoutingInfo());
        resultFromPreviousStage.addVertex(cpiFlowComponent);
        resultFromPreviousStage.addEdge(previousComponent, cpiFlowComponent, new SequenceFlowEdge());

        return cpiFlowComponent;

    }

    /**
     * Sets the TenantName property and three headers: SAP_Sender holds the sender vertex name,
     * while SAP_SenderInterface and SAP_MessageType both hold the interface name.
     */
    private CPIFlowComponent addSetHeadersModifierForInboundIFlow(MainProcessConversionResult resultFromPreviousStage, ConversionInputData conversionInputData, CPIFlowComponent previousComponent, String senderName) {

        ContentModifier contentModifier = ContentModifier.builder()
            .bodyType(ContentModifierBodyType.EXPRESSION)
            .propertyTable("<row><cell id='Action'>Create</cell><cell id='Type'>expression</cell><cell id='Value'>${sysenv.TENANT_NAME}</cell><cell id='Default'></cell><cell id='Name'>TenantName</cell><cell id='Datatype'></cell></row>")
            .headerTable(String.format(
                "<row><cell id='Action'>Create</cell><cell id='Type'>constant</cell><cell id='Value'>%s</cell><cell id='Default'></cell><cell id='Name'>SAP_Sender</cell><cell id='Datatype'></cell></row>" +
                    "<row><cell id='Action'>Create</cell><cell id='Type'>constant</cell><cell id='Value'>%s</cell><cell id='Default'></cell><cell id='Name'>SAP_SenderInterface</cell><cell id='Datatype'></cell></row>" +
                    "<row><cell id='Action'>Create</cell><cell id='Type'>constant</cell><cell id='Value'>%s</cell><cell id='Default'></cell><cell id='Name'>SAP_MessageType</cell><cell id='Datatype'></cell></row>",
                senderName,
                conversionInputData.getIntegratedConfiguration().getIntegratedConfigurationID().getInterfaceName(),
                conversionInputData.getIntegratedConfiguration().getIntegratedConfigurationID().getInterfaceName()
            ))
            .wrapContent("")
            .build();

        // Labelled differently from the outbound modifier, which is created as Set Headers.
        CPIFlowComponent cpiFlowComponent = CPIFlowComponentUtils.createContentModifier(contentModifier, "Set SAP Headers", conversionInputData.calculateRoutingInfo());
        resultFromPreviousStage.addVertex(cpiFlowComponent);
        resultFromPreviousStage.addEdge(previousComponent, cpiFlowComponent, new SequenceFlowEdge());

        return cpiFlowComponent;

    }

    /**
     * Creates one property, uniqueID, whose type is header and value SAP_RunId, so it copies that
     * header's value. Handle calls this after the SAP header modifier, and it sets no headers of
     * its own.
     */
    private CPIFlowComponent addSetUniqueIdForInboundIFlow(MainProcessConversionResult resultFromPreviousStage, ConversionInputData conversionInputData, CPIFlowComponent previousComponent) {

        ContentModifier contentModifier = ContentModifier.builder()
            .bodyType(ContentModifierBodyType.EXPRESSION)
            .propertyTable("<row><cell id='Action'>Create</cell><cell id='Type'>header</cell><cell id='Value'>SAP_RunId</cell><cell id='Default'></cell><cell id='Name'>uniqueID</cell><cell id='Datatype'></cell></row>")
            .headerTable("")
            .wrapContent("")
            .build();

        CPIFlowComponent cpiFlowComponent = CPIFlowComponentUtils.createContentModifier(contentModifier, "Set unique ID", conversionInputData.calculateRoutingInfo());
        resultFromPreviousStage.addVertex(cpiFlowComponent);
        resultFromPreviousStage.addEdge(previousComponent, cpiFlowComponent, new SequenceFlowEdge());

        return cpiFlowComponent;

    }

    /**
     * The generator is the only dependency held; every other input arrives per call through
     * handle.
     */
    public SenderCommunicationHandler(FileContentConverterGenerator fileContentConverterGenerator) {
        this.fileContentConverterGenerator = fileContentConverterGenerator;
    }
}
