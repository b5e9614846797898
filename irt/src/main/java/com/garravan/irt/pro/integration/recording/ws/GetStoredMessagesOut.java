/*
 * Body of ObjectFactory's GetStoredMessagesResponse element: stored messages, deferred message
 * ids, chunk id, size and data, and an error message.
 */
package com.garravan.irt.pro.integration.recording.ws;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GetStoredMessagesOut", propOrder = {
    "storedMessages",
    "deferredMessageIds",
    "chunkedMessageId",
    "chunkedMessageSize",
    "payloadChunk",
    "errorMessage"
})
public class GetStoredMessagesOut {

    // Starts as an empty list, so the StoredMessages wrapper is written even when there are no
    // messages; the getter returns null only after a null is set.
    @XmlElement(name = "Message", required = true)
    @XmlElementWrapper(name = "StoredMessages")
    private List<StoredMessage> storedMessages = new ArrayList<>();
    // Null by default, so the DeferredMessageIds wrapper is left out unless a list is set.
    @XmlElement(name = "Id")
    @XmlElementWrapper(name = "DeferredMessageIds")
    private List<String> deferredMessageIds;
    @XmlElement(name = "ChunkedMessageId")
    private String chunkedMessageId;
    @XmlElement(name = "ChunkedMessageSize")
    private Integer chunkedMessageSize;
    // JAXB writes a byte array as base64 text.
    @XmlElement(name = "PayloadChunk")
    private byte[] payloadChunk;
    @XmlElement(name = "ErrorMessage")
    private String errorMessage;
}
