/*
 * Input for a test recording: a test message, the integration type and the web application id, all
 * required and bound from the fields in that order. The two strings are declared as tokens and
 * whitespace-collapsed on unmarshal, while the integration type is an IntegrationType value bound
 * by its own mapping.
 */
package com.garravan.irt.pro.integration.recording.ws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TestRecordingIn", propOrder = {
    "testMessage",
    "integrationType",
    "webApplicationId"
})
public class TestRecordingIn {

    // A multi-line message is reduced to one line here, because the adapter turns newlines and
    // tabs into single spaces and trims both ends.
    @XmlElement(name = "TestMessage", required = true)
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlSchemaType(name = "token")
    private String testMessage;

    @XmlElement(name = "IntegrationType", required = true)
    private IntegrationType integrationType;

    @XmlElement(name = "WebApplicationId", required = true)
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlSchemaType(name = "token")
    private String webApplicationId;

    public String getTestMessage() {
        return testMessage;
    }

    public void setTestMessage(String testMessage) {
        this.testMessage = testMessage;
    }

    public IntegrationType getIntegrationType() {
        return integrationType;
    }

    public void setIntegrationType(IntegrationType integrationType) {
        this.integrationType = integrationType;
    }

    public String getWebApplicationId() {
        return webApplicationId;
    }

    public void setWebApplicationId(String webApplicationId) {
        this.webApplicationId = webApplicationId;
    }
}
