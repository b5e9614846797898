/*
 * Body of ObjectFactory's DeleteStoredMessagesRequest element: a list of message ids, each written
 * as its own MessageIDs element with no wrapper.
 */
package com.garravan.irt.pro.integration.recording.ws;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import lombok.Getter;

@Getter
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DeleteStoredMessagesIn", propOrder = {
    "messageIDs"
})
public class DeleteStoredMessagesIn {

    @XmlElement(name = "MessageIDs")
    protected List<String> messageIDs;

    public List<String> getMessageIDs() {
        // Never returns null: an absent list becomes an empty one that callers fill in place.
        if (this.messageIDs == null) {
            this.messageIDs = new ArrayList<>();
        }
        return this.messageIDs;
    }
}
