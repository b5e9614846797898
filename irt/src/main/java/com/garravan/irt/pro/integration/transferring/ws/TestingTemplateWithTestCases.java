/*
 * Transfer object that JAXB fills from its fields: a Title, two flags and a repeated
 * TestCaseWithMessages element, in that order. Test cases are reached only through the lazily
 * created list, since there is no setter for them.
 */
package com.garravan.irt.pro.integration.transferring.ws;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A testing template of the old installation with its settings and its test cases.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TestingTemplateWithTestCases", propOrder = {
    "title",
    "scheduled",
    "sendEmail",
    "testCaseWithMessages"
})
public class TestingTemplateWithTestCases {

    @XmlElement(name = "Title")
    private String title;

    // As primitive booleans these read false when the element is absent, so a missing flag and an
    // explicit false cannot be told apart.
    @XmlElement(name = "Scheduled")
    private boolean scheduled;

    @XmlElement(name = "SendEmail")
    private boolean sendEmail;

    @XmlElement(name = "TestCaseWithMessages")
    private List<TestCaseWithMessages> testCaseWithMessages;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isScheduled() {
        return scheduled;
    }

    public void setScheduled(boolean scheduled) {
        this.scheduled = scheduled;
    }

    public boolean isSendEmail() {
        return sendEmail;
    }

    public void setSendEmail(boolean sendEmail) {
        this.sendEmail = sendEmail;
    }

    /**
     * Never null: a template without test cases gives an empty list.
     */
    public List<TestCaseWithMessages> getTestCaseWithMessages() {
        // Creating the list here lets callers add test cases straight into it, because the
        // returned list is the field itself.
        if (testCaseWithMessages == null) {
            testCaseWithMessages = new ArrayList<>();
        }
        return testCaseWithMessages;
    }
}
