/*
 * Body of ObjectFactory's ActivateRecordingRequest element: a list of recording requests plus a
 * web application id. JAXB binds both through the fields, in the listed order.
 */
package com.garravan.irt.pro.integration.recording.ws;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ActivateRecordingIn", propOrder = {
    "recordingRequests",
    "webApplicationId"
})
public class ActivateRecordingIn {

    @XmlElement(name = "RecordingIcoList", required = true)
    private List<RecordingRequest> recordingRequests;
    @XmlElement(name = "WebApplicationId", required = true)
    private String webApplicationId;


    // Replaces a null field with an empty list, including one set to null through the setter, so
    // callers never get null and can add to the result directly.
    public List<RecordingRequest> getRecordingRequests() {
        if (this.recordingRequests == null) {
            this.recordingRequests = new ArrayList<>();
        }
        return this.recordingRequests;
    }
}
