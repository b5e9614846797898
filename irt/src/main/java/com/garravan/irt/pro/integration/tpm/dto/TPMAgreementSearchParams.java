package com.garravan.irt.pro.integration.tpm.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for TPMAgreementSearchParams complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TPMAgreementSearchParams", propOrder = {
    "messageDirection",
    "senderPartnerName",
    "senderPartnerID",
    "senderPartnerIDQual",
    "receiverPartnerName",
    "receiverPartnerID",
    "receiverPartnerIDQual",
    "ediMessageContext",
    "dirMessageContext"
})
public class TPMAgreementSearchParams {

    // Every field is optional, so a null field is simply left out of the marshalled search; unlike
    // TPMAgreement, MessageDirection is not required here.
    @XmlElement(name = "MessageDirection")
    @XmlSchemaType(name = "string")
    protected MessageDirections messageDirection;
    @XmlElement(name = "SenderPartnerName")
    protected String senderPartnerName;
    @XmlElement(name = "SenderPartnerID")
    protected String senderPartnerID;
    @XmlElement(name = "SenderPartnerIDQual")
    protected String senderPartnerIDQual;
    @XmlElement(name = "ReceiverPartnerName")
    protected String receiverPartnerName;
    @XmlElement(name = "ReceiverPartnerID")
    protected String receiverPartnerID;
    @XmlElement(name = "ReceiverPartnerIDQual")
    protected String receiverPartnerIDQual;
    // The two context fields are independent; setting one does not clear the other.
    @XmlElement(name = "EDIMessageContext")
    protected EDIMessageContext ediMessageContext;
    @XmlElement(name = "DirMessageContext")
    protected DirectoryMessageContext dirMessageContext;

    /**
     * Gets the value of the messageDirection property.
     *
     * @return possible object is
     * {@link MessageDirections }
     */
    public MessageDirections getMessageDirection() {
        // Null when no direction filter was given.
        return messageDirection;
    }

    /**
     * Sets the value of the messageDirection property.
     *
     * @param value allowed object is
     *              {@link MessageDirections }
     */
    public void setMessageDirection(MessageDirections value) {
        this.messageDirection = value;
    }

    /**
     * Gets the value of the senderPartnerName property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getSenderPartnerName() {
        return senderPartnerName;
    }

    /**
     * Sets the value of the senderPartnerName property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setSenderPartnerName(String value) {
        this.senderPartnerName = value;
    }

    /**
     * Gets the value of the senderPartnerID property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getSenderPartnerID() {
        return senderPartnerID;
    }

    /**
     * Sets the value of the senderPartnerID property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setSenderPartnerID(String value) {
        this.senderPartnerID = value;
    }

    /**
     * Gets the value of the senderPartnerIDQual property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getSenderPartnerIDQual() {
        return senderPartnerIDQual;
    }

    /**
     * Sets the value of the senderPartnerIDQual property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setSenderPartnerIDQual(String value) {
        this.senderPartnerIDQual = value;
    }

    /**
     * Gets the value of the receiverPartnerName property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getReceiverPartnerName() {
        return receiverPartnerName;
    }

    /**
     * Sets the value of the receiverPartnerName property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setReceiverPartnerName(String value) {
        this.receiverPartnerName = value;
    }

    /**
     * Gets the value of the receiverPartnerID property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getReceiverPartnerID() {
        return receiverPartnerID;
    }

    /**
     * Sets the value of the receiverPartnerID property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setReceiverPartnerID(String value) {
        this.receiverPartnerID = value;
    }

    /**
     * Gets the value of the receiverPartnerIDQual property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getReceiverPartnerIDQual() {
        return receiverPartnerIDQual;
    }

    /**
     * Sets the value of the receiverPartnerIDQual property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setReceiverPartnerIDQual(String value) {
        this.receiverPartnerIDQual = value;
    }

    /**
     * Gets the value of the ediMessageContext property.
     *
     * @return possible object is
     * {@link EDIMessageContext }
     */
    public EDIMessageContext getEDIMessageContext() {
        return ediMessageContext;
    }

    /**
     * Sets the value of the ediMessageContext property.
     *
     * @param value allowed object is
     *              {@link EDIMessageContext }
     */
    public void setEDIMessageContext(EDIMessageContext value) {
        this.ediMessageContext = value;
    }

    /**
     * Gets the value of the dirMessageContext property.
     *
     * @return possible object is
     * {@link DirectoryMessageContext }
     */
    public DirectoryMessageContext getDirMessageContext() {
        return dirMessageContext;
    }

    /**
     * Sets the value of the dirMessageContext property.
     *
     * @param value allowed object is
     *              {@link DirectoryMessageContext }
     */
    public void setDirMessageContext(DirectoryMessageContext value) {
        this.dirMessageContext = value;
    }

}
