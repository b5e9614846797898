package com.garravan.irt.devops.transport.pro.adaptermetadata.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for TransportProtocolType complex type.
 * <p>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;complexType name="TransportProtocolType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="Name" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="Version" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="GuiLabels" type="{}GuiLabelsType"/>
 *         &lt;element name="ValidMessageProtocols" type="{}ValidMessageProtocolsType"/>
 *         &lt;element name="ChannelAttributes" type="{}ChannelAttributesType"/>
 *         &lt;element name="SecurityAttributes" type="{}ChannelAttributesType"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TransportProtocolType", propOrder = {
    "name",
    "version",
    "guiLabels",
    "validMessageProtocols",
    "channelAttributes",
    "securityAttributes"
})
public class TransportProtocolType {

    // Every element in this type is marked required, but none of them is checked when
    // unmarshalling without a schema. Any getter may return null on incomplete input.
    @XmlElement(name = "Name", required = true)
    protected String name;
    @XmlElement(name = "Version", required = true)
    protected String version;

    // propOrder fixes the output sequence as Name, Version, GuiLabels, ValidMessageProtocols,
    // ChannelAttributes, SecurityAttributes. A new field must be added to propOrder, or JAXB
    // context creation fails.
    @XmlElement(name = "GuiLabels", required = true)
    protected GuiLabelsType guiLabels;
    @XmlElement(name = "ValidMessageProtocols", required = true)
    protected ValidMessageProtocolsType validMessageProtocols;
    // Channel and security attributes use the same type and are told apart only by element name.
    @XmlElement(name = "ChannelAttributes", required = true)
    protected ChannelAttributesType channelAttributes;
    @XmlElement(name = "SecurityAttributes", required = true)
    protected ChannelAttributesType securityAttributes;

    /**
     * Gets the value of the name property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getName() {
        // Null if the Name element was missing.
        return name;
    }

    /**
     * Sets the value of the name property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setName(String value) {
        this.name = value;
    }

    /**
     * Gets the value of the version property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getVersion() {
        return version;
    }

    /**
     * Sets the value of the version property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setVersion(String value) {
        this.version = value;
    }

    /**
     * Gets the value of the guiLabels property.
     * 
     * @return
     *     possible object is
     *     {@link GuiLabelsType }
     *     
     */
    public GuiLabelsType getGuiLabels() {
        return guiLabels;
    }

    /**
     * Sets the value of the guiLabels property.
     * 
     * @param value
     *     allowed object is
     *     {@link GuiLabelsType }
     *     
     */
    public void setGuiLabels(GuiLabelsType value) {
        this.guiLabels = value;
    }

    /**
     * Gets the value of the validMessageProtocols property.
     * 
     * @return
     *     possible object is
     *     {@link ValidMessageProtocolsType }
     *     
     */
    public ValidMessageProtocolsType getValidMessageProtocols() {
        return validMessageProtocols;
    }

    /**
     * Sets the value of the validMessageProtocols property.
     * 
     * @param value
     *     allowed object is
     *     {@link ValidMessageProtocolsType }
     *     
     */
    public void setValidMessageProtocols(ValidMessageProtocolsType value) {
        this.validMessageProtocols = value;
    }

    /**
     * Gets the value of the channelAttributes property.
     * 
     * @return
     *     possible object is
     *     {@link ChannelAttributesType }
     *     
     */
    public ChannelAttributesType getChannelAttributes() {
        return channelAttributes;
    }

    /**
     * Sets the value of the channelAttributes property.
     * 
     * @param value
     *     allowed object is
     *     {@link ChannelAttributesType }
     *     
     */
    public void setChannelAttributes(ChannelAttributesType value) {
        this.channelAttributes = value;
    }

    /**
     * Gets the value of the securityAttributes property.
     * 
     * @return
     *     possible object is
     *     {@link ChannelAttributesType }
     *     
     */
    public ChannelAttributesType getSecurityAttributes() {
        return securityAttributes;
    }

    /**
     * Sets the value of the securityAttributes property.
     * 
     * @param value
     *     allowed object is
     *     {@link ChannelAttributesType }
     *     
     */
    public void setSecurityAttributes(ChannelAttributesType value) {
        this.securityAttributes = value;
    }

}
