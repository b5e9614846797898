/*
 * Turns the sender side of an integrated configuration into the head of a flow graph. It adds a
 * sender vertex and a start event vertex and joins them with a message flow edge whose setup
 * records the XSLT and channel mapping outcome. When inbound processing exists, it chains an
 * optional file content converter and Groovy scripts for custom modules after the start event.
 * Outside the B2B profile it also appends a content modifier. Each step takes the current tail
 * vertex and returns the new one, and the final tail becomes the parent vertex of the single input
 * handed to later stages.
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
 * Performs conversion of PI sender communication channels that directed into Start Event
 *
 */
public class SenderCommunicationHandler extends ConversionHandler {

    private static final Logger log = LoggerFactory.getLogger(SenderCommunicationHandler.class);

    /**
     * Supplied through the constructor and kept for the lifetime of the handler.
     */
    private final FileContentConverterGenerator fileContentConverterGenerator;

    /**
     * Mutates the shared graph in resultFromPreviousStage and returns exactly one derived input,
     * so later stages attach after whatever this handler appended last.
     */
    @Override
    public List<ConversionInputData> handle(MainProcessConversionResult resultFromPreviousStage, ConversionInputData conversionInputData) {
        IntegratedConfiguration750 integratedConfiguration = conversionInputData.getIntegratedConfiguration();

        // The vertex name is the party/component ID string; buildXsltKey uses the same string as
        // the key component, and addSapSenderModifier uses it as the SAP_Sender header value.
        CPIFlowComponent senderComponent = new CPIFlowComponent(
            CPIComponentType.SENDER,
            CommunicationComponentID.builder()
                .partyID(integratedConfiguration.getIntegratedConfigurationID().getSenderPartyID())
                .componentID(integratedConfiguration.getIntegratedConfigurationID().getSenderComponentID())
                .build()
                .toString()
        );
        resultFromPreviousStage.addVertex(senderComponent);

        CPIFlowComponent startMessageEventComponent = new CPIFlowComponent(CPIComponentType.START_MESSAGE_EVENT, "Start Event");
        resultFromPreviousStage.addVertex(startMessageEventComponent);

        // Both vertices are already in the graph before this call, so if it throws
        // ConversionException for an unknown channel, the graph keeps them without an edge.
        MessageFlowEdge senderMessageFlowEdge = createSenderMessageFlowEdge(resultFromPreviousStage, conversionInputData);
        resultFromPreviousStage.addEdge(senderComponent, startMessageEventComponent, senderMessageFlowEdge);

        // Tracks the tail of the chain; with no inbound processing and a B2B profile, it stays the
        // start event.
        CPIFlowComponent nextParentVertex = startMessageEventComponent;

        InboundProcessing inboundProcessing = conversionInputData.getIntegratedConfiguration().getInboundProcessing();

        if (inboundProcessing != null) {
            CommunicationChannelID communicationChannelID = inboundProcessing.getCommunicationChannel();
            // It can't be null here, because createSenderMessageFlowEdge already threw for this
            // same channel ID when the lookup failed.
            ChannelData channelData = conversionInputData.getChannelsMap().get(communicationChannelID);
            // Returns the converter vertex if one was added, otherwise the vertex passed in, so
            // the chain continues from the right tail either way.
            nextParentVertex = addFileContentConverterIfNecessary(resultFromPreviousStage, nextParentVertex, channelData, "CSV to XML", null);
            // Built per call around the same graph, so the scripts it inserts land in this
            // conversion result.
            ModulesReplacementHandler modulesReplacementHandler = new ModulesReplacementHandler(
                conversionInputData.getModuleReplacements(),
                conversionInputData.getMigrationLogData(),
                resultFromPreviousStage,
                null
            );
            // Only scripts positioned before the default modules are placed here, right after the
            // start event or the file converter.
            nextParentVertex = modulesReplacementHandler.replaceCustomModulesWithGroovyScripts(
                channelData,
                nextParentVertex,
                GroovyScriptForModuleReplacement.Position.BEFORE_DEFAULT_MODULES
            );
        }
        // Calling equals on the constant tolerates a null profile type, which counts as non-B2B
        // and so still gets the modifier.
        if (!ProfileType.B2B_SCENARIO.equals(conversionInputData.getMigrationOptions().getProfileType())) {
            nextParentVertex = addSapSenderModifier(resultFromPreviousStage, conversionInputData, senderComponent.getName(), nextParentVertex);
        }

        // Copies the incoming input and changes only the parent vertex, so the next stages see the
        // same configuration but hang their components off the new tail.
        ConversionInputData inputForNextStages = new ConversionInputData(conversionInputData)
            .withParentVertex(nextParentVertex);
        return Collections.singletonList(inputForNextStages);
    }

    /**
     * Produces the edge in one of three ways: no inbound processing logs a missing channel; a
     * known channel without XSLT data goes to the absence handler; otherwise the transformation
     * handler fills the edge. An inbound channel ID missing from the channels map aborts with
     * ConversionException.
     */
    private MessageFlowEdge createSenderMessageFlowEdge(MainProcessConversionResult conversionResult, ConversionInputData conversionInputData) {
        MessageFlowEdge senderMessageFlowEdge = new MessageFlowEdge();
        InboundProcessing inboundProcessing = conversionInputData.getIntegratedConfiguration().getInboundProcessing();

        // With no inbound processing there is no real channel, so a bare channel with only the
        // SENDER direction is built. Its key ends up with an empty adapter metadata name and an
        // empty channel string.
        if (inboundProcessing == null) {
            CommunicationChannel fakeCommunicationChannel = new CommunicationChannel();
            fakeCommunicationChannel.setDirection(CommunicationChannelDirection.SENDER);
            XsltKey xsltKey = buildXsltKey(conversionInputData, fakeCommunicationChannel);
            handleSenderChannelAbsence(conversionResult, conversionInputData, xsltKey, senderMessageFlowEdge);
            return senderMessageFlowEdge;
        }

        CommunicationChannelID communicationChannelID = inboundProcessing.getCommunicationChannel();
        ChannelData channelData = conversionInputData.getChannelsMap().get(communicationChannelID);
        if (channelData == null) {
            throw new ConversionException(String.format("Can't find channelData by %s", communicationChannelID));
        }
        // The key comes from the real channel, so direction, adapter type and channel ID reflect
        // the configured sender channel.
        XsltKey xsltKey = buildXsltKey(conversionInputData, channelData.getCommunicationChannel());
        XsltData xsltData = findXsltData(conversionInputData, xsltKey);
        // Without XSLT data the edge is still returned, but it's set up by the absence handler
        // under the sender-processing log stage rather than the transformation handler.
        if (xsltData == null) {
            handleXsltAbsence(
                conversionResult,
                conversionInputData,
                xsltKey,
                senderMessageFlowEdge,
                MigrationLogStage.SENDER_PROCESSING_HANDLING
            );
            return senderMessageFlowEdge;
        }
        handleXsltTransformation(
            conversionResult,
            conversionInputData,
            senderMessageFlowEdge,
            channelData,
            xsltKey,
            xsltData,
            MigrationLogStage.SENDER_PROCESSING_HANDLING
        );
        return senderMessageFlowEdge;
    }

    /**
     * Builds the lookup key from the channel and the configuration's sender party/component. The
     * interface field is name and namespace joined by a pipe with blanks turned into empty
     * strings; for example, name "Order" with a blank namespace gives "Order|". Missing adapter
     * metadata or channel ID become empty strings instead of failing.
     */
    private XsltKey buildXsltKey(ConversionInputData conversionInputData, CommunicationChannel communicationChannel) {
        MessageHeaderID integratedConfigurationID = conversionInputData.getIntegratedConfiguration().getIntegratedConfigurationID();
        return XsltKey
            .builder()
            .direction(communicationChannel.getDirection())
            .adapterType(AdapterType.createFromAdapterMetadataName(
                communicationChannel.getAdapterMetadata() != null ? communicationChannel.getAdapterMetadata().getName() : ""
            ))
            .component(
                CommunicationComponentID.builder()
                    .partyID(integratedConfigurationID.getSenderPartyID())
                    .componentID(integratedConfigurationID.getSenderComponentID())
                    .build()
                    .toString()
            )
            .interfaceNameAndNs(String.format("%s|%s",
                StringUtils.defaultIfBlank(integratedConfigurationID.getInterfaceName(), ""),
                StringUtils.defaultIfBlank(integratedConfigurationID.getInterfaceNamespace(), "")))
            .channel(
                communicationChannel.getCommunicationChannelID() != null
                    ? communicationChannel.getCommunicationChannelID().toString()
                    : ""
            )
            .build();
    }

    /**
     * Marks the edge as having no XSLT, registers a channel mapping with no data for the key, and
     * logs a manual action against the sender component so the gap shows in the migration log.
     */
    private void handleSenderChannelAbsence(
        MainProcessConversionResult conversionResult,
        ConversionInputData conversionInputData,
        XsltKey xsltKey,
        MessageFlowEdge messageFlowEdge
    ) {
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
     * Appends a content modifier after previousComponent and returns it as the new tail. As
     * properties it stores the current body as originalPayload, the constant true as
     * initialRunning, and the TENANT_NAME system environment value as TenantName. As headers it
     * sets SAP_Sender to the sender name and SAP_MessageType to the interface name.
     */
    private CPIFlowComponent addSapSenderModifier(
        MainProcessConversionResult resultFromPreviousStage,
        ConversionInputData conversionInputData,
        String senderName,
        CPIFlowComponent previousComponent
    ) {

        ContentModifier contentModifier = ContentModifier
            .builder()
            .bodyType(ContentModifierBodyType.EXPRESSION)
            .propertyTable("<row><cell id='Action'>Create</cell><cell id='Type'>expression</cell><cell id='Value'>${body}</cell><cell id='Default'></cell><cell id='Name'>originalPayload</cell><cell id='Datatype'></cell></row>"
                    + "<row><cell id='Action'>Create</cell><cell id='Type'>constant</cell><cell id='Value'>true</cell><cell id='Default'></cell><cell id='Name'>initialRunning</cell><cell id='Datatype'></cell></row>"
                    + "<row><cell id='Action'>Create</cell><cell id='Type'>expression</cell><cell id='Value'>${sysenv.TENANT_NAME}</cell><cell id='Default'></cell><cell id='Name'>TenantName</cell><cell id='Datatype'></cell></row>"
            )
            .headerTable(
                String.format(
                    "<row><cell id='Action'>Create</cell><cell id='Type'>constant</cell><cell id='Value'>%s</cell><cell id='Default'></cell><cell id='Name'>SAP_Sender</cell><cell id='Datatype'></cell></row>"
                            + "<row><cell id='Action'>Create</cell><cell id='Type'>constant</cell><cell id='Value'>%s</cell><cell id='Default'></cell><cell id='Name'>SAP_MessageType</cell><cell id='Datatype'></cell></row>",
                    senderName,
                    conversionInputData.getIntegratedConfiguration().getIntegratedConfigurationID().getInterfaceName()
                )
            )
            .wrapContent("")
            .build();

        // Routing info is calculated from the input data, so the modifier carries the same routing
        // context as the rest of this conversion.
        CPIFlowComponent sapSenderModifier =
            CPIFlowComponentUtils.createContentModifier(contentModifier, "Add SAP_Sender", conversionInputData.calculateRoutingInfo());

        resultFromPreviousStage.addVertex(sapSenderModifier);

        // A sequence flow edge, unlike the message flow edge between sender and start event, links
        // steps inside the process.
        resultFromPreviousStage.addEdge(previousComponent, sapSenderModifier, new SequenceFlowEdge());

        return sapSenderModifier;
    }

    /**
     * The generator is injected rather than created here, so callers choose which implementation
     * this handler holds.
     */
    public SenderCommunicationHandler(final FileContentConverterGenerator fileContentConverterGenerator) {
        this.fileContentConverterGenerator = fileContentConverterGenerator;
    }
}
