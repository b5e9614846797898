/*
 * Builds the JMS message-flow edge for a local integration process from a template XSLT that is
 * looked up by direction, the JMS adapter type and a true flag. When no template is found, it logs
 * a manual-action message and returns an edge flagged as not found. Otherwise the XSLT bytes are
 * parsed as XML. The ExtensionElements property key/value pairs become the edge's parameters. A
 * jmsQueueName placeholder in ExternalProperties causes the given queue name to be written into
 * the caller's iflow external properties map, which is changed in place.
 */
package com.garravan.irt.devops.pitocpimigration.conversion.localintegrationprocesses;

import com.garravan.integration.directory.dto.CommunicationChannelDirection;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.enumeration.AdapterType;
import com.garravan.irt.devops.pitocpimigration.conversion.ConversionHandlerOperations;
import com.garravan.irt.devops.pitocpimigration.conversion.LocalProcessConversionResult;
import com.garravan.irt.devops.pitocpimigration.conversion.xslt.XsltData;
import com.garravan.irt.devops.pitocpimigration.conversion.xslt.XsltKey;
import com.garravan.irt.devops.pitocpimigration.dto.ProfileType;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogData;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogStage;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogType;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogger;
import com.garravan.irt.devops.pitocpimigration.model.edge.MessageFlowEdge;
import com.garravan.irt.devops.pitocpimigration.utils.XmlJdom2Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom2.Document;
import org.jdom2.Element;

class LocalIntegrationProcessOperations {
    protected MessageFlowEdge createJmsMessageFlowEdge(
        Map<String, String> iflowExternalProperties,
        LocalProcessConversionResult localProcessConversionResult,
        Map<XsltKey, XsltData> xsltMap,
        String jmsQueueName,
        boolean sender,
        MigrationLogData migrationLogData
    ) {
        MessageFlowEdge messageFlowEdge = new MessageFlowEdge();

        // The direction follows the sender flag, so one method serves both ends of a JMS
        // connection; the third key argument is always true here.
        XsltKey xsltKey = XsltKey.of(
            sender ? CommunicationChannelDirection.SENDER : CommunicationChannelDirection.RECEIVER,
            AdapterType.JMS,
            true
        );

        XsltData xsltData = ConversionHandlerOperations.findXsltData(xsltMap, xsltKey, migrationLogData, ProfileType.LOCAL_PROCESSES);
        // A missing template still yields a non-null edge, only flagged, so the caller can add it
        // to the graph. The log's last argument names the component JMS_Sender or JMS_Receiver.
        if (xsltData == null) {
            messageFlowEdge.setXsltFound(false);
            MigrationLogger.addMessage(
                migrationLogData,
                MigrationLogType.MANUAL_ACTION_REQUIRED,
                MigrationLogStage.LOCAL_PROCESSES_CREATION,
                String.format(
                    "XSLT file is not found by '%s'. Message Flow will be skipped. " + "You either need to prepare a corresponding XSLT file " +
                        "or add a Message Flow manually after migration", xsltKey
                ),
                sender ? "JMS_Sender" : "JMS_Receiver"
            );
            return messageFlowEdge;
        }
        byte[] xsltPayload = xsltData.getXsltPayload();

        Document document;

        // A payload that cannot be parsed stops the conversion with ApplicationException instead
        // of skipping the edge.
        try {
            document = XmlJdom2Utils.getDocument(xsltPayload);
        } catch (Exception e) {
            throw new ApplicationException("Can't parse xslt payload", e);
        }
        // local-name() matches property elements whatever their namespace prefix.
        List<Element> properties = XmlJdom2Utils.getElementsByXPath(document, "//ExtensionElements/*[local-name()='property']");

        Map<String, String> extensionElements = new HashMap<>();
        // Each property is expected to have key and value children. On a duplicate key, the later
        // value wins.
        for (Element property : properties) {
            String key = property.getChild("key").getValue();
            String value = property.getChild("value").getValue();
            extensionElements.put(key, value);
        }

        messageFlowEdge.getParameters().putAll(extensionElements);

        List<Element> externalPropertiesList = XmlJdom2Utils.getElementsByXPath(document, "//ExternalProperties/item");
        for (Element externalPropertyElement : externalPropertiesList) {
            String name = externalPropertyElement.getChild("name").getValue();
            String value = externalPropertyElement.getChild("value").getValue();

            // Only the exact placeholder triggers the substitution. For example, an item with name
            // jmsQueueName and value #jmsQueueName# stores the passed queue name under
            // jmsQueueName, replacing any earlier entry. All other items are ignored.
            if ("jmsQueueName".equals(name) && "#jmsQueueName#".equals(value)) {
                iflowExternalProperties.put("jmsQueueName", jmsQueueName);
            }
        }

        // Receives the same pairs that were just copied into the edge parameters.
        ConversionHandlerOperations.setComponentTypeAndName(localProcessConversionResult, messageFlowEdge, extensionElements);

        return messageFlowEdge;
    }
}
