package com.garravan.irt.pro.integration.tpm.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for TPMAgreement complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TPMAgreement", propOrder = {
    "messageDirection",
    "description",
    "senderPartnerName",
    "senderPartnerID",
    "senderPartnerIDQual",
    "receiverPartnerName",
    "receiverPartnerID",
    "receiverPartnerIDQual",
    "ediMessageContext",
    "dirMessageContext",
    "ediParameters",
    "functionalProfile",
    "ackSLAinMins"
})
public class TPMAgreement {

    // Required elements are written even when null; JAXB does not reject a null value on
    // marshalling, so callers must fill these.
    @XmlElement(name = "MessageDirection", required = true)
    @XmlSchemaType(name = "string")
    protected MessageDirections messageDirection;
    @XmlElement(name = "Description", required = true)
    protected String description;
    @XmlElement(name = "SenderPartnerName", required = true)
    protected String senderPartnerName;
    // The ID and qualifier fields are optional, unlike the partner names, and may be null.
    @XmlElement(name = "SenderPartnerID")
    protected String senderPartnerID;
    @XmlElement(name = "SenderPartnerIDQual")
    protected String senderPartnerIDQual;
    @XmlElement(name = "ReceiverPartnerName", required = true)
    protected String receiverPartnerName;
    @XmlElement(name = "ReceiverPartnerID")
    protected String receiverPartnerID;
    @XmlElement(name = "ReceiverPartnerIDQual")
    protected String receiverPartnerIDQual;
    @XmlElement(name = "EDIMessageContext")
    protected EDIMessageContext ediMessageContext;
    @XmlElement(name = "DirMessageContext")
    protected DirectoryMessageContext dirMessageContext;
    // Holds free-form parameters through AdaptedMap rather than a plain map, since JAXB cannot
    // bind a Map field directly.
    @XmlElement(name = "EDIParameters")
    protected AdaptedMap ediParameters;
    @XmlElement(name = "FunctionalProfile")
    protected String functionalProfile;
    // A primitive int, so it is always marshalled and reads as 0 when the element is absent; 0
    // cannot be told apart from a missing value.
    @XmlElement(name = "AckSLAinMins")
    protected int ackSLAinMins;

    /**
     * Gets the value of the messageDirection property.
     *
     * @return possible object is
     * {@link MessageDirections }
     */
    public MessageDirections getMessageDirection() {
        return messageDirection;
    }

    /**
     * Sets the value of the messageDirection property.
     *
     * @param value allowed object is
     *              {@link MessageDirections }
     */
    public void setMessageDirection(MessageDirections value) {
        // Null is accepted here even though the element is marked required.
        this.messageDirection = value;
    }

    /**
     * Gets the value of the description property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getDescription() {
        return description;
    }

    /**
     * Sets the value of the description property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setDescription(String value) {
        this.description = value;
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
        // No check that the sender differs from the receiver is made here.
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

    /**
     * Gets the value of the ediParameters property.
     *
     * @return possible object is
     * {@link AdaptedMap }
     */
    public AdaptedMap getEDIParameters() {
        return ediParameters;
    }

    /**
     * Sets the value of the ediParameters property.
     *
     * @param value allowed object is
     *              {@link AdaptedMap }
     */
    public void setEDIParameters(AdaptedMap value) {
        this.ediParameters = value;
    }

    /**
     * Gets the value of the functionalProfile property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getFunctionalProfile() {
        return functionalProfile;
    }

    /**
     * Sets the value of the functionalProfile property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setFunctionalProfile(String value) {
        this.functionalProfile = value;
    }

    /**
     * Gets the value of the ackSLAinMins property.
     */
    public int getAckSLAinMins() {
        // Returns 0 when AckSLAinMins was not present in the XML.
        return ackSLAinMins;
    }

    /**
     * Sets the value of the ackSLAinMins property.
     */
    public void setAckSLAinMins(int value) {
        this.ackSLAinMins = value;
    }

}
