/*
 * Body of ObjectFactory's GetUploadedMessageResponse element: one StoredMessage under Message plus
 * an ErrorMessage text. Each is left out of the output when null.
 */
package com.garravan.irt.pro.integration.recording.ws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GetUploadedMessageOut", propOrder = {
    "storedMessage",
    "errorMessage"
})
public class GetUploadedMessageOut {

    @XmlElement(name = "Message")
    private StoredMessage storedMessage;

    @XmlElement(name = "ErrorMessage")
    private String errorMessage;
}
