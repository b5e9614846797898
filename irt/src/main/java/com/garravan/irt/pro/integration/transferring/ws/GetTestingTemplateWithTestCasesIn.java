/*
 * Request payload for fetching one testing template with its test cases. JAXB reads the single
 * field directly and writes it as a TestingTemplateId element, with no setter or getter involved.
 */
package com.garravan.irt.pro.integration.transferring.ws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GetTestingTemplateWithTestCasesIn", propOrder = {})
public class GetTestingTemplateWithTestCasesIn {

    // Marked required only in the XML mapping; the setter accepts any value, including null.
    @XmlElement(name = "TestingTemplateId", required = true)
    private String testingTemplateId;

    public String getTestingTemplateId() {
        return testingTemplateId;
    }

    public void setTestingTemplateId(String testingTemplateId) {
        this.testingTemplateId = testingTemplateId;
    }

    @Override
    public String toString() {
        return "GetTestingTemplateWithTestCasesIn{" +
                "testingTemplateId='" + testingTemplateId + '\'' +
                '}';
    }
}
