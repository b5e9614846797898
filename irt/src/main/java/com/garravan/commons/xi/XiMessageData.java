package com.garravan.commons.xi;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.Getter;
import lombok.ToString;

/**
 * One message of an XI multipart payload: the SOAP envelope (metadata), the main payload (body)
 * and the header values read from the envelope.
 */
@Data
public class XiMessageData {

    private byte[] metadata;
    private byte[] body;
    private String messageId;
    private String qualityOfService;
    private String senderParty;
    private String senderComponent;
    private String receiverParty;
    private String receiverComponent;
    private String interfaceName;
    private String interfaceNamespace;
    private List<DynamicProperty> dynamicProperties = new ArrayList<>();

    /**
     * A record of the envelope's DynamicConfiguration header.
     */
    @Getter
    @ToString
    @AllArgsConstructor
    public static class DynamicProperty {
        private final String name;
        private final String namespace;
        private final String value;
    }
}
