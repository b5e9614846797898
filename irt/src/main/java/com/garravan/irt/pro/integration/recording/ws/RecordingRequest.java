/*
 * Describes one recording request for XML binding, with its id, a hash and a message count, each
 * marked required in the generated schema and mapped straight from the fields.
 */
package com.garravan.irt.pro.integration.recording.ws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RecordingRequest", propOrder = {
    "recordingRequestId",
    "hash",
    "messageCount"
})
public class RecordingRequest {

    // On unmarshal the collapsed-string adapter trims the id and turns each inner run of
    // whitespace into one space, so "  a   b " becomes "a b".
    @XmlElement(name = "RecordingRequestID", required = true)
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    private String recordingRequestId;
    @XmlElement(name = "IntegrationObjectHash", required = true)
    private String hash;
    // Integer rather than int, so a missing element leaves null instead of 0.
    @XmlElement(name = "MessageCount", required = true)
    private Integer messageCount;

    public String getRecordingRequestId() {
        return recordingRequestId;
    }

    public void setRecordingRequestId(String recordingRequestId) {
        this.recordingRequestId = recordingRequestId;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public Integer getMessageCount() {
        return messageCount;
    }

    public void setMessageCount(Integer messageCount) {
        this.messageCount = messageCount;
    }
}
