/*
 * Defines one test-case summary exchanged as XML through JAXB: seventeen plain fields, each bound
 * to a capitalised element name, with getters and setters for code that fills or reads a record.
 * JAXB reads and writes the fields directly, not through the accessors. The @XmlType propOrder
 * fixes the order of the elements on the wire. Instances hold no shared state and need no call
 * order; toString is only for logging and changes nothing.
 */
package com.garravan.irt.pro.integration.transferring.ws;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * FIELD access makes JAXB bind every non-static, non-transient field whether or not it is
 * annotated, so a new field joins the XML as soon as it is declared, and it must then also be
 * listed in propOrder below.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
    name = "TestCaseData",
    propOrder = {
        "testCaseId",
        "creationDate",
        "agentSystemId",
        "processingType",
        "messageType",
        "message",
        "partner",
        "agentObjectObjectType",
        "agentObjectHash",
        "testObjectObjectType",
        "testObjectHash",
        "testSystemId",
        "templateTitle",
        "inboundMessagesCount",
        "outboundMessagesCount",
        "agentObjectTitle",
        "testObjectTitle"
    }
)
public class TestCaseData {

    // The XML element name is given explicitly, so renaming the Java field does not change the
    // wire format, but propOrder above must still be updated.
    @XmlElement(name = "TestCaseId")
    private String testCaseId;

    // java.util.Date is written by JAXB as an xsd:dateTime value by default, and unmarshalling
    // parses that form back into a Date.
    @XmlElement(name = "CreationDate")
    private Date creationDate;

    @XmlElement(name = "AgentSystemId")
    private String agentSystemId;

    @XmlElement(name = "ProcessingType")
    private String processingType;

    @XmlElement(name = "MessageType")
    private String messageType;

    @XmlElement(name = "Message")
    private String message;

    @XmlElement(name = "Partner")
    private String partner;

    @XmlElement(name = "AgentObjectObjectType")
    private String agentObjectObjectType;

    @XmlElement(name = "AgentObjectHash")
    private String agentObjectHash;

    @XmlElement(name = "TestObjectObjectType")
    private String testObjectObjectType;

    @XmlElement(name = "TestObjectHash")
    private String testObjectHash;

    @XmlElement(name = "TestSystemId")
    private String testSystemId;

    @XmlElement(name = "TemplateTitle")
    private String templateTitle;

    // Boxed Integer rather than int, so a count can be absent: a null value leaves the element out
    // of the XML, and a missing element leaves the field null after unmarshalling.
    @XmlElement(name = "InboundMessagesCount")
    private Integer inboundMessagesCount;

    @XmlElement(name = "OutboundMessagesCount")
    private Integer outboundMessagesCount;

    @XmlElement(name = "AgentObjectTitle")
    private String agentObjectTitle;

    @XmlElement(name = "TestObjectTitle")
    private String testObjectTitle;

    // Accessors only copy the reference; they do no validation, so null or empty strings are kept
    // as given and written or omitted by JAXB accordingly.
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

    public String getAgentSystemId() {
        return agentSystemId;
    }

    public void setAgentSystemId(String agentSystemId) {
        this.agentSystemId = agentSystemId;
    }

    public String getProcessingType() {
        return processingType;
    }

    public void setProcessingType(String processingType) {
        this.processingType = processingType;
    }

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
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

    public String getTestSystemId() {
        return testSystemId;
    }

    public void setTestSystemId(String testSystemId) {
        this.testSystemId = testSystemId;
    }

    public String getTemplateTitle() {
        return templateTitle;
    }

    public void setTemplateTitle(String templateTitle) {
        this.templateTitle = templateTitle;
    }

    public Integer getInboundMessagesCount() {
        return inboundMessagesCount;
    }

    public void setInboundMessagesCount(Integer inboundMessagesCount) {
        this.inboundMessagesCount = inboundMessagesCount;
    }

    public Integer getOutboundMessagesCount() {
        return outboundMessagesCount;
    }

    public void setOutboundMessagesCount(Integer outboundMessagesCount) {
        this.outboundMessagesCount = outboundMessagesCount;
    }

    public String getAgentObjectTitle() {
        return agentObjectTitle;
    }

    public void setAgentObjectTitle(String agentObjectTitle) {
        this.agentObjectTitle = agentObjectTitle;
    }

    public String getTestObjectTitle() {
        return testObjectTitle;
    }

    public void setTestObjectTitle(String testObjectTitle) {
        this.testObjectTitle = testObjectTitle;
    }

    // Builds a one-line dump of every field; null fields print as the text null, and the Date uses
    // its own default toString form rather than the XML form.
    @Override
    public String toString() {
        return "TestCaseData{" +
                "testCaseId='" + testCaseId + '\'' +
                ", creationDate=" + creationDate +
                ", agentSystemId='" + agentSystemId + '\'' +
                ", processingType='" + processingType + '\'' +
                ", messageType='" + messageType + '\'' +
                ", message='" + message + '\'' +
                ", partner='" + partner + '\'' +
                ", agentObjectObjectType='" + agentObjectObjectType + '\'' +
                ", agentObjectHash='" + agentObjectHash + '\'' +
                ", testObjectObjectType='" + testObjectObjectType + '\'' +
                ", testObjectHash='" + testObjectHash + '\'' +
                ", testSystemId='" + testSystemId + '\'' +
                ", templateTitle='" + templateTitle + '\'' +
                ", inboundMessagesCount=" + inboundMessagesCount +
                ", outboundMessagesCount=" + outboundMessagesCount +
                ", agentObjectTitle=" + agentObjectTitle +
                ", testObjectTitle=" + testObjectTitle +
                '}';
    }
}
