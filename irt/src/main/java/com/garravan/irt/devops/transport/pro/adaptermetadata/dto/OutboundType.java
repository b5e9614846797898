package com.garravan.irt.devops.transport.pro.adaptermetadata.dto;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for OutboundType complex type.
 * <p>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;complexType name="OutboundType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="TransportProtocol" type="{}TransportProtocolType" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element name="MessageProtocol" type="{}MessageProtocolType" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element name="GlobalChannelAttributes" type="{}ChannelAttributesType" minOccurs="0"/>
 *         &lt;element name="GlobalSecurityAttributes" type="{}ChannelAttributesType" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OutboundType", propOrder = {
    "transportProtocol",
    "messageProtocol",
    "globalChannelAttributes",
    "globalSecurityAttributes"
})
public class OutboundType {

    // Both lists here repeat with minOccurs 0. propOrder writes every TransportProtocol before any
    // MessageProtocol, whatever order items were added in.
    @XmlElement(name = "TransportProtocol")
    protected List<TransportProtocolType> transportProtocol;
    @XmlElement(name = "MessageProtocol")
    protected List<MessageProtocolType> messageProtocol;
    // Both global fields share ChannelAttributesType and differ only by element name. Swapping the
    // setters would silently move data between the two elements.
    @XmlElement(name = "GlobalChannelAttributes")
    protected ChannelAttributesType globalChannelAttributes;
    @XmlElement(name = "GlobalSecurityAttributes")
    protected ChannelAttributesType globalSecurityAttributes;

    /**
     * Gets the value of the transportProtocol property.
     * <p>
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a {@code set} method for the transportProtocol property.
     * <p>
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getTransportProtocol().add(newItem);
     * </pre>
     * <p>
     * <p>
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link TransportProtocolType }
     */
    public List<TransportProtocolType> getTransportProtocol() {
        // Created on first access. Reading alone therefore turns a null field into an empty list,
        // but output stays the same because empty lists emit nothing.
        if (transportProtocol == null) {
            transportProtocol = new ArrayList<TransportProtocolType>();
        }
        return this.transportProtocol;
    }

    /**
     * Gets the value of the messageProtocol property.
     * <p>
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a {@code set} method for the messageProtocol property.
     * <p>
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getMessageProtocol().add(newItem);
     * </pre>
     * <p>
     * <p>
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link MessageProtocolType }
     */
    public List<MessageProtocolType> getMessageProtocol() {
        // Same lazy creation as above. The returned list is live and is the only way to add
        // message protocols.
        if (messageProtocol == null) {
            messageProtocol = new ArrayList<MessageProtocolType>();
        }
        return this.messageProtocol;
    }

    /**
     * Gets the value of the globalChannelAttributes property.
     * 
     * @return
     *     possible object is
     *     {@link ChannelAttributesType }
     *     
     */
    public ChannelAttributesType getGlobalChannelAttributes() {
        // Null when GlobalChannelAttributes was absent.
        return globalChannelAttributes;
    }

    /**
     * Sets the value of the globalChannelAttributes property.
     * 
     * @param value
     *     allowed object is
     *     {@link ChannelAttributesType }
     *     
     */
    public void setGlobalChannelAttributes(ChannelAttributesType value) {
        this.globalChannelAttributes = value;
    }

    /**
     * Gets the value of the globalSecurityAttributes property.
     * 
     * @return
     *     possible object is
     *     {@link ChannelAttributesType }
     *     
     */
    public ChannelAttributesType getGlobalSecurityAttributes() {
        return globalSecurityAttributes;
    }

    /**
     * Sets the value of the globalSecurityAttributes property.
     * 
     * @param value
     *     allowed object is
     *     {@link ChannelAttributesType }
     *     
     */
    public void setGlobalSecurityAttributes(ChannelAttributesType value) {
        this.globalSecurityAttributes = value;
    }

}
