/*
 * Wraps a single TestCaseWithMessages and an ICOConfiguration element together with a response
 * code and message, for XML transfer through JAXB. There is no lazy creation, so unset parts stay
 * null and are left out when marshalled.
 */
package com.garravan.irt.pro.integration.transferring.ws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class TestCaseWithMessagesResponse {

    @XmlElement(name = "TestCaseWithMessages")
    private TestCaseWithMessages testCaseWithMessages;

    @XmlElement(name = "ICOConfiguration")
    private ICOConfiguration icoConfiguration;

    @XmlElement(name = "ResponseMessage")
    private String responseMessage;

    /**
     * Both code and message are free strings; this class does not check either of them or relate
     * them to the payload fields.
     */
    @XmlElement(name = "ResponseCode")
    private String responseCode;

    public TestCaseWithMessages getTestCaseWithMessages() {
        return testCaseWithMessages;
    }

    public void setTestCaseWithMessages(TestCaseWithMessages testCaseWithMessages) {
        this.testCaseWithMessages = testCaseWithMessages;
    }

    public ICOConfiguration getIcoConfiguration() {
        return icoConfiguration;
    }

    public void setIcoConfiguration(ICOConfiguration icoConfiguration) {
        this.icoConfiguration = icoConfiguration;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    public void setResponseMessage(String responseMessage) {
        this.responseMessage = responseMessage;
    }

    public String getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
    }

    @Override
    public String toString() {
        // Embeds the nested objects' own toString output, so printing may create the empty
        // OldMessages list inside the test case.
        return "TestCaseWithMessagesResponse{" +
                "testCaseWithMessages=" + testCaseWithMessages +
                ", icoConfiguration=" + icoConfiguration +
                ", responseMessage='" + responseMessage + '\'' +
                ", responseCode='" + responseCode + '\'' +
                '}';
    }
}
