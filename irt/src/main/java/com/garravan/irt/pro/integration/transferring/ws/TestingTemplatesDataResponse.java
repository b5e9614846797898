/*
 * Returns the list of TestingTemplateData entries together with a response code and message, for
 * XML transfer through JAXB. The list starts out empty, and propOrder puts it before the code and
 * message.
 */
package com.garravan.irt.pro.integration.transferring.ws;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
    name = "TestingTemplatesDataResponse",
    propOrder = {
        "testingTemplateDataList",
        "responseMessage",
        "responseCode"
    }
)
public class TestingTemplatesDataResponse {

    // Starts out as an empty ArrayList, so the getter returns a usable list until
    // setTestingTemplateDataList stores null; an empty list still writes an empty
    // TestingTemplateDataList wrapper.
    @XmlElement(name = "TestingTemplateData")
    @XmlElementWrapper(name = "TestingTemplateDataList")
    private List<TestingTemplateData> testingTemplateDataList = new ArrayList<>();

    @XmlElement(name = "ResponseMessage")
    private String responseMessage;

    @XmlElement(name = "ResponseCode")
    private String responseCode;

    public List<TestingTemplateData> getTestingTemplateDataList() {
        return testingTemplateDataList;
    }

    public void setTestingTemplateDataList(List<TestingTemplateData> testingTemplateDataList) {
        this.testingTemplateDataList = testingTemplateDataList;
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
        // Unlike TestCasesDataResponse, this prints each template entry in full rather than a
        // count, so the output grows with the list.
        return "TestingTemplatesDataResponse{" +
                "testingTemplateDataList=" + testingTemplateDataList +
                ", responseMessage='" + responseMessage + '\'' +
                ", responseCode='" + responseCode + '\'' +
                '}';
    }
}
