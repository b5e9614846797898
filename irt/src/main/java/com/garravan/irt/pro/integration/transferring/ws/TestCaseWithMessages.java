/*
 * Defines one test case together with its list of OldMessage entries, for JAXB to turn into XML
 * and back. Ten scalar fields map to named elements, and the list is nested under an OldMessages
 * wrapper element. The list getter creates an empty list on first use, so callers can add entries
 * straight away. This type is also nested inside TestCaseWithMessagesResponse in the same package.
 */
package com.garravan.irt.pro.integration.transferring.ws;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

/**
 * No propOrder is given here, so JAXB is left to choose the order of the child elements instead of
 * having it fixed as in TestCaseData.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TestCaseWithMessages")
public class TestCaseWithMessages {

    @XmlElement(name = "TestCaseId")
    private String testCaseId;

    @XmlElement(name = "CreationDate")
    private Date creationDate;

    @XmlElement(name = "ProcessingType")
    private String processingType;

    @XmlElement(name = "Message")
    private String message;

    @XmlElement(name = "Partner")
    private String partner;

    @XmlElement(name = "AgentSystemId")
    private String agentSystemId;

    @XmlElement(name = "AgentObjectObjectType")
    private String agentObjectObjectType;

    @XmlElement(name = "AgentObjectHash")
    private String agentObjectHash;

    @XmlElement(name = "TestObjectObjectType")
    private String testObjectObjectType;

    @XmlElement(name = "TestObjectHash")
    private String testObjectHash;

    /**
     * The wrapper yields one OldMessages element holding one OldMessage element per list entry; a
     * null list leaves the wrapper out, while an empty list writes an empty wrapper.
     */
    @XmlElement(name = "OldMessage")
    @XmlElementWrapper(name = "OldMessages")
    private List<OldMessage> oldMessages;

    public String getTestCaseId() {
        return testCaseId;
    }

    public void setTestCaseId(String testCaseId) {
        this.testCaseId = testCaseId;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public String getProcessingType() {
        return processingType;
    }

    public void setProcessingType(String processingType) {
        this.processingType = processingType;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getPartner() {
        return partner;
    }

    public void setPartner(String partner) {
        this.partner = partner;
    }

    public String getAgentSystemId() {
        return agentSystemId;
    }

    public void setAgentSystemId(String agentSystemId) {
        this.agentSystemId = agentSystemId;
    }

    public String getAgentObjectObjectType() {
        return agentObjectObjectType;
    }

    public void setAgentObjectObjectType(String agentObjectObjectType) {
        this.agentObjectObjectType = agentObjectObjectType;
    }

    public String getAgentObjectHash() {
        return agentObjectHash;
    }

    public void setAgentObjectHash(String agentObjectHash) {
        this.agentObjectHash = agentObjectHash;
    }

    public String getTestObjectObjectType() {
        return testObjectObjectType;
    }

    public void setTestObjectObjectType(String testObjectObjectType) {
        this.testObjectObjectType = testObjectObjectType;
    }

    public String getTestObjectHash() {
        return testObjectHash;
    }

    public void setTestObjectHash(String testObjectHash) {
        this.testObjectHash = testObjectHash;
    }

    /**
     * Lazily replaces a null list with a new empty ArrayList and returns the stored instance, so
     * additions made through the returned list change this object; after any call, including one
     * from toString, a later marshal writes an empty OldMessages wrapper instead of none.
     */
    public List<OldMessage> getOldMessages() {
        if (oldMessages == null) {
            oldMessages = new ArrayList<>();
        }
        return oldMessages;
    }

    /**
     * Stores the given reference as is, including null, which resets the lazy creation in
     * getOldMessages.
     */
    public void setOldMessages(List<OldMessage> oldMessages) {
        this.oldMessages = oldMessages;
    }

    @Override
    public String toString() {
        // Prints only the size of the message list, not its entries; reading the size goes through
        // getOldMessages, so printing can create the empty list as a side effect.
        return "TestCaseWithMessages{" +
                "testCaseId='" + testCaseId + '\'' +
                ", creationDate=" + creationDate +
                ", processingType='" + processingType + '\'' +
                ", message='" + message + '\'' +
                ", partner='" + partner + '\'' +
                ", agentSystemId='" + agentSystemId + '\'' +
                ", agentObjectObjectType='" + agentObjectObjectType + '\'' +
                ", agentObjectHash='" + agentObjectHash + '\'' +
                ", testObjectObjectType='" + testObjectObjectType + '\'' +
                ", testObjectHash='" + testObjectHash + '\'' +
                ", oldMessages size =" + getOldMessages().size() +
                '}';
    }
}
