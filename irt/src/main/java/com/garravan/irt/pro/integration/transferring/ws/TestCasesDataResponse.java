/*
 * Returns a list of TestCaseData records with a response code and message, for XML transfer
 * through JAXB. propOrder puts the list first, and the list getter creates an empty list on
 * demand.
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
        name = "TestCasesDataResponse",
        propOrder = {
                "testCaseDataList",
                "responseMessage",
                "responseCode"
        }
)
public class TestCasesDataResponse {

    // The list is written as one TestCaseDataList wrapper with one TestCaseData element per entry;
    // with a null list the wrapper is omitted.
    @XmlElement(name = "TestCaseData")
    @XmlElementWrapper(name = "TestCaseDataList")
    private List<TestCaseData> testCaseDataList;

    @XmlElement(name = "ResponseMessage")
    private String responseMessage;

    @XmlElement(name = "ResponseCode")
    private String responseCode;

    // Creates and keeps an empty ArrayList when the field is null, so callers can add to the
    // returned list and never receive null.
    public List<TestCaseData> getTestCaseDataList() {
        if (testCaseDataList == null) {
            testCaseDataList = new ArrayList<>();
        }
        return testCaseDataList;
    }

    public void setTestCaseDataList(List<TestCaseData> testCaseDataList) {
        this.testCaseDataList = testCaseDataList;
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
        // Prints only the list size; going through the getter means printing can turn a null list
        // into an empty one.
        return "TestCasesDataResponse{" +
                "testCaseDataList size=" + getTestCaseDataList().size() +
                ", responseMessage='" + responseMessage + '\'' +
                ", responseCode='" + responseCode + '\'' +
                '}';
    }
}
