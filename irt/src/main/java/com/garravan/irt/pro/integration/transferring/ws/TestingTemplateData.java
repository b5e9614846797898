/*
 * Defines a testing template reduced to its id and title, for XML transfer through JAXB as an
 * entry in TestingTemplatesDataResponse.
 */
package com.garravan.irt.pro.integration.transferring.ws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * propOrder fixes TestingTemplateId before TestingTemplateTitle and must name both fields, or JAXB
 * rejects the class when the context is built.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
    name = "TestingTemplateData",
    propOrder = {
        "testingTemplateId",
        "testingTemplateTitle"
    }
)
public class TestingTemplateData {

    @XmlElement(name = "TestingTemplateId")
    private String testingTemplateId;

    @XmlElement(name = "TestingTemplateTitle")
    private String testingTemplateTitle;

    public String getTestingTemplateId() {
        return testingTemplateId;
    }

    public void setTestingTemplateId(String testingTemplateId) {
        this.testingTemplateId = testingTemplateId;
    }

    public String getTestingTemplateTitle() {
        return testingTemplateTitle;
    }

    public void setTestingTemplateTitle(String testingTemplateTitle) {
        this.testingTemplateTitle = testingTemplateTitle;
    }

    @Override
    public String toString() {
        return "TestingTemplateData{" +
                "testingTemplateId='" + testingTemplateId + '\'' +
                ", testingTemplateTitle='" + testingTemplateTitle + '\'' +
                '}';
    }
}
