package com.garravan.irt.pro.integration.tpm.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for EDIMessageContext complex type.</p>
 * <p>
 * <p>The following schema fragment specifies the expected content contained within this class.</p>
 * <p>
 * <pre>
 * &lt;complexType name="EDIMessageContext"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="MessageFormat" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="MessageType" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="MessageVersion" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="MessageRelease" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="MessageAgency" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="MessageSubVersion" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="ControlKey" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
        name = "EDIMessageContext",
        propOrder = {
                "messageFormat",
                "messageType",
                "messageVersion",
                "messageRelease",
                "messageAgency",
                "messageSubVersion",
                "controlKey"
        }
)
public class EDIMessageContext {

    // MessageFormats is an enum type that is written as an XML string. If the element holds text
    // that matches no constant, JAXB usually unmarshals it as null instead of throwing.
    @XmlElement(name = "MessageFormat")
    @XmlSchemaType(name = "string")
    protected MessageFormats messageFormat;
    // Every element here has minOccurs 0, so any getter in this class can return null after
    // unmarshalling.
    @XmlElement(name = "MessageType")
    protected String messageType;
    @XmlElement(name = "MessageVersion")
    protected String messageVersion;
    @XmlElement(name = "MessageRelease")
    protected String messageRelease;
    @XmlElement(name = "MessageAgency")
    protected String messageAgency;
    @XmlElement(name = "MessageSubVersion")
    protected String messageSubVersion;
    // The propOrder on the class fixes element order on marshal. A new field must be added both
    // here and to propOrder, or JAXB rejects the class.
    @XmlElement(name = "ControlKey")
    protected String controlKey;

    /**
     * Gets the value of the messageFormat property.
     *
     * @return possible object is
     * {@link MessageFormats }
     */
    public MessageFormats getMessageFormat() {
        // This returns null when the MessageFormat element was absent or its text matched no enum
        // constant.
        return messageFormat;
    }

    /**
     * Sets the value of the messageFormat property.
     *
     * @param value allowed object is
     *              {@link MessageFormats }
     */
    public void setMessageFormat(MessageFormats value) {
        // Passing null omits the MessageFormat element on marshal, since it is optional.
        this.messageFormat = value;
    }

    /**
     * Gets the value of the messageType property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getMessageType() {
        return messageType;
    }

    /**
     * Sets the value of the messageType property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setMessageType(String value) {
        // The value is stored as given with no validation. Null drops the element from the output.
        this.messageType = value;
    }

    /**
     * Gets the value of the messageVersion property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getMessageVersion() {
        return messageVersion;
    }

    /**
     * Sets the value of the messageVersion property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setMessageVersion(String value) {
        this.messageVersion = value;
    }

    /**
     * Gets the value of the messageRelease property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getMessageRelease() {
        return messageRelease;
    }

    /**
     * Sets the value of the messageRelease property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setMessageRelease(String value) {
        this.messageRelease = value;
    }

    /**
     * Gets the value of the messageAgency property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getMessageAgency() {
        return messageAgency;
    }

    /**
     * Sets the value of the messageAgency property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setMessageAgency(String value) {
        this.messageAgency = value;
    }

    /**
     * Gets the value of the messageSubVersion property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getMessageSubVersion() {
        return messageSubVersion;
    }

    /**
     * Sets the value of the messageSubVersion property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setMessageSubVersion(String value) {
        this.messageSubVersion = value;
    }

    /**
     * Gets the value of the controlKey property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getControlKey() {
        return controlKey;
    }

    /**
     * Sets the value of the controlKey property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setControlKey(String value) {
        this.controlKey = value;
    }
}
