package com.garravan.irt.pro.integration.tpm.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * Field access, so the elements are written in the propOrder sequence. MessageSubVersion and
 * MessageControlKey are the only optional elements.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TPMMessage", propOrder = {
    "messageFormat",
    "messageType",
    "messageVersion",
    "messageSubVersion",
    "messageControlKey"
})
public class TPMMessage {

    // The enum is written as a plain XML string. Input text that matches no MessageFormats
    // constant unmarshals to null.
    @XmlElement(name = "MessageFormat", required = true)
    @XmlSchemaType(name = "string")
    protected MessageFormats messageFormat;

    @XmlElement(name = "MessageType", required = true)
    protected String messageType;

    @XmlElement(name = "MessageVersion", required = true)
    protected String messageVersion;

    // This element is optional, so it stays null when absent.
    @XmlElement(name = "MessageSubVersion")
    protected String messageSubVersion;

    @XmlElement(name = "MessageControlKey")
    protected String messageControlKey;

    /**
     * Gets the value of the messageFormat property.
     *
     * @return possible object is
     * {@link MessageFormats }
     */
    public MessageFormats getMessageFormat() {
        return messageFormat;
    }

    /**
     * Sets the value of the messageFormat property.
     *
     * @param value allowed object is
     *              {@link MessageFormats }
     */
    public void setMessageFormat(MessageFormats value) {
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
     * Gets the value of the messageControlKey property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getMessageControlKey() {
        return messageControlKey;
    }

    /**
     * Sets the value of the messageControlKey property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setMessageControlKey(String value) {
        this.messageControlKey = value;
    }

}
