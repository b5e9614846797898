/*
 * Body of ObjectFactory's GetUploadedMessageRequest element: one inbound message id and a web
 * application id, plus two flags.
 */
package com.garravan.irt.pro.integration.recording.ws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GetUploadedMessageIn", propOrder = {
    "webApplicationId",
    "inboundMessageId",
    "initMetadata",
    "initPayload"
})
public class GetUploadedMessageIn {

    // Both ids are tokens: on unmarshal, surrounding whitespace is trimmed and inner runs are
    // collapsed to one space.
    @XmlElement(name = "WebApplicationId", required = true)
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlSchemaType(name = "token")
    private String webApplicationId;

    @XmlElement(name = "InboundMessageId", required = true)
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlSchemaType(name = "token")
    private String inboundMessageId;

    // Primitive booleans, so an absent InitMetadata or InitPayload element reads as false.
    @XmlElement(name = "InitMetadata")
    private boolean initMetadata;

    @XmlElement(name = "InitPayload")
    private boolean initPayload;
}
