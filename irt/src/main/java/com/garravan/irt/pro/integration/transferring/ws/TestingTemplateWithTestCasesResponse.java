/*
 * Pairs one TestingTemplateWithTestCases with a list of ICOConfiguration entries and a response
 * code and message, for XML transfer through JAXB. Unlike the other list holders here, no field is
 * initialised, so every part stays null until it is set.
 */
package com.garravan.irt.pro.integration.transferring.ws;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class TestingTemplateWithTestCasesResponse {

    @XmlElement(name = "TestingTemplateWithTestCases")
    private TestingTemplateWithTestCases testingTemplateWithTestCases;

    @XmlElement(name = "IcoConfigurationList")
    private List<ICOConfiguration> icoConfigurationList;

    @XmlElement(name = "ResponseMessage")
    private String responseMessage;

    @XmlElement(name = "ResponseCode")
    private String responseCode;

    public TestingTemplateWithTestCases getTestingTemplateWithTestCases() {
        return testingTemplateWithTestCases;
    }

    public void setTestingTemplateWithTestCases(TestingTemplateWithTestCases testingTemplateWithTestCases) {
        this.testingTemplateWithTestCases = testingTemplateWithTestCases;
    }

    /**
     * Returns the stored reference and can return null, so callers must check before iterating or
     * adding.
     */
    public List<ICOConfiguration> getIcoConfigurationList() {
        return icoConfigurationList;
    }

    public void setIcoConfigurationList(List<ICOConfiguration> icoConfigurationList) {
        this.icoConfigurationList = icoConfigurationList;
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
        // The list prints through the List toString, so every configuration entry appears in full;
        // a null list prints as null.
        return "TestingTemplateWithTestCasesResponse{" +
            "testingTemplateWithTestCases=" + testingTemplateWithTestCases +
            ", icoConfigurationList=" + icoConfigurationList +
            ", responseMessage='" + responseMessage + '\'' +
            ", responseCode='" + responseCode + '\'' +
            '}';
    }
}
