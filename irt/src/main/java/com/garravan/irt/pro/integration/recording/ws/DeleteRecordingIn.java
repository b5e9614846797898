/*
 * Body of ObjectFactory's DeleteRecordingRequest element: a list of recording request ids, each
 * written as its own RecordingRequestIds element.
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
@XmlType(name = "DeleteRecordingIn", propOrder = {
    "recordingRequestIds"
})
public class DeleteRecordingIn {

    @XmlElement(name = "RecordingRequestIds", required = true)
    protected List<String> recordingRequestIds;

    /**
     * Recording Request IDs
     */
    public List<String> getRecordingRequestIds() {
        // There is no setter, so code outside JAXB fills the request through the live list
        // returned here; it is created empty while still null.
        if (this.recordingRequestIds == null) {
            this.recordingRequestIds = new ArrayList<>();
        }
        return this.recordingRequestIds;
    }
}
