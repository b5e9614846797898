/*
 * Builds a MessageHeadersDto from a SOAP envelope that Jackson XML reads into nested maps. Sender,
 * interface and receiver are taken from Header/Main. Every string is passed through
 * IrtUtils.trimStringAndReturnNullIfBlank before going into the identifier builders. The
 * processing type is set only when Header carries ReliableMessaging, from its QualityOfService
 * value.
 */
package com.garravan.irt.pro.integration.util;

import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.garravan.integration.directory.dto.CommunicationComponentID;
import com.garravan.integration.directory.dto.DesignObjectID;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.common.util.IrtUtils;
import com.garravan.irt.pro.dto.MessageHeadersDto;

import java.io.IOException;
import java.util.Map;

public class MessageHeadersUtils {

    private static final XmlMapper xmlMapper = new XmlMapper();

    public static MessageHeadersDto parseMessageHeaders(String soapEnvelopString) throws IOException {
        Map<String, Map<String, Map<String, Map<String, Object>>>> soapEnvelop = xmlMapper.readValue(soapEnvelopString, Map.class);
        MessageHeadersDto messageHeadersDto = new MessageHeadersDto();

        // STEP #1 : Parsing "from" -- Sender
        Map<String, Object> sender = soapEnvelop.get("Header").get("Main").get("Sender");
        // Party is read as a map and its text is taken from the empty-string key, while Service is
        // read directly as a string. With no Sender, both parts are null, but a from identifier is
        // still built and set.
        String senderParty = sender != null ? (String) ((Map<String, Object>) sender.get("Party")).get("") : null;
        String senderService = sender != null ? (String) sender.get("Service") : null;
        messageHeadersDto.setFrom(
            CommunicationComponentID.builder()
                .partyID(IrtUtils.trimStringAndReturnNullIfBlank(senderParty))
                .componentID(IrtUtils.trimStringAndReturnNullIfBlank(senderService))
                .build()
        );

        // STEP #2 : Parsing "interface" -- Interface ID
        Map<String, Object> interfaceMap = soapEnvelop.get("Header").get("Main").get("Interface");
        // The interface namespace is an attribute of Interface, and its name is the element's text
        // under the empty key.
        String interfaceNamespace = interfaceMap != null ? (String) interfaceMap.get("namespace") : null;
        String interfaceName = interfaceMap != null ? (String) interfaceMap.get("") : null;
        messageHeadersDto.setInterfaceInfo(
            DesignObjectID.builder()
                .name(IrtUtils.trimStringAndReturnNullIfBlank(interfaceName))
                .namespace(IrtUtils.trimStringAndReturnNullIfBlank(interfaceNamespace))
                .build()
        );

        // STEP #3: Parsing "to" -- Receiver
        Map<String, Object> receiver = soapEnvelop.get("Header").get("Main").get("Receiver");
        // Read the same way as the sender. A missing Receiver still produces a to identifier, with
        // both parts null.
        String receiverParty = receiver != null ? (String) ((Map<String, Object>) receiver.get("Party")).get("") : null;
        String receiverService = receiver != null ? (String) receiver.get("Service") : null;
        messageHeadersDto.setTo(
            CommunicationComponentID.builder()
                .partyID(IrtUtils.trimStringAndReturnNullIfBlank(receiverParty))
                .componentID(IrtUtils.trimStringAndReturnNullIfBlank(receiverService))
                .build()
        );

        // STEP #4: Parsing "QualityOfService" -- processing type
        if (soapEnvelop.get("Header").get("ReliableMessaging") != null) {
            String qualityOfService = String.valueOf(soapEnvelop.get("Header").get("ReliableMessaging").get("QualityOfService"));
            messageHeadersDto.setProcessingType(ProcessingType.fromTitle(qualityOfService));
        }
        return messageHeadersDto;
    }
}
