/*
 * Holds the reply to a recording query as JAXB-mapped fields: a list of recording request ids
 * followed by a response message and code, in the element order fixed by propOrder.
 */
package com.garravan.irt.pro.integration.recording.ws;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "QueryRecordingOut", propOrder = {
    "recordingRequestIds",
    "responseMessage",
    "responseCode"
})
public class QueryRecordingOut {

    @XmlElement(name = "RecordingRequestIds")
    protected List<String> recordingRequestIds;
    @XmlElement(name = "ResponseMessage")
    protected String responseMessage;
    @XmlElement(name = "ResponseCode")
    protected String responseCode;

    // Creates the list on first call, so it never returns null; with no setter, callers add ids by
    // changing the returned list itself.
    public List<String> getRecordingRequestIds() {
        if (recordingRequestIds == null) {
            recordingRequestIds = new ArrayList<String>();
        }
        return this.recordingRequestIds;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    public void setResponseMessage(String value) {
        this.responseMessage = value;
    }

    public String getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(String value) {
        this.responseCode = value;
    }
}
