/*
 * Request payload for fetching one test case with its messages. JAXB maps the single testCaseId
 * field directly to a required TestCaseId element, reading the field itself rather than the getter
 * and setter.
 */
package com.garravan.irt.pro.integration.transferring.ws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GetTestCaseWithMessagesIn", propOrder = {})
public class GetTestCaseWithMessagesIn {

    @XmlElement(name = "TestCaseId", required = true)
    private String testCaseId;

    public String getTestCaseId() {
        return testCaseId;
    }

    public void setTestCaseId(String testCaseId) {
        this.testCaseId = testCaseId;
    }

    @Override
    public String toString() {
        // Prints the id in quotes, so a null id shows as 'null'.
        return "GetTestCaseWithMessagesIn{" +
                "testCaseId='" + testCaseId + '\'' +
                '}';
    }
}
