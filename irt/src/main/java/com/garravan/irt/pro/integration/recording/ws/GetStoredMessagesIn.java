/*
 * Body of ObjectFactory's GetStoredMessagesRequest element: a web application id, three optional
 * id lists, two flags, and an optional chunked message id and offset. JAXB binds them through the
 * fields in the listed order.
 */
package com.garravan.irt.pro.integration.recording.ws;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GetStoredMessagesIn", propOrder = {
    "webApplicationId",
    "messageIds",
    "recordingRequestIds",
    "testRunIds",
    "initMetadata",
    "initPayload",
    "chunkedMessageId",
    "offset"
})
public class GetStoredMessagesIn {

    // CollapsedStringAdapter trims the value and folds inner whitespace runs to one space on
    // unmarshal, so "  app   1 " arrives as "app 1".
    @XmlElement(name = "WebApplicationId", required = true)
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlSchemaType(name = "token")
    private String webApplicationId;
    // Each id list sits inside its own wrapper element, such as MessageIds holding one Id element
    // per id. These getters do not create lists lazily, so a missing wrapper leaves the list null
    // and callers must check for it.
    @XmlElement(name = "Id")
    @XmlElementWrapper(name = "MessageIds")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlSchemaType(name = "token")
    private List<String> messageIds;
    @XmlElement(name = "Id")
    @XmlElementWrapper(name = "RecordingRequestIds")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlSchemaType(name = "token")
    private List<String> recordingRequestIds;
    @XmlElement(name = "Id")
    @XmlElementWrapper(name = "TestRunIds")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlSchemaType(name = "token")
    private List<String> testRunIds;
    // Primitive flags read false when their elements are absent.
    @XmlElement(name = "InitMetadata")
    private boolean initMetadata;
    @XmlElement(name = "InitPayload")
    private boolean initPayload;
    @XmlElement(name = "ChunkedMessageId")
    private String chunkedMessageId;
    // Offset is an Integer, so a missing Offset element stays null instead of becoming zero.
    @XmlElement(name = "Offset")
    private Integer offset;

}
