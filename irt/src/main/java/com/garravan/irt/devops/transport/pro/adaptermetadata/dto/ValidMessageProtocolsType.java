package com.garravan.irt.devops.transport.pro.adaptermetadata.dto;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ValidMessageProtocolsType complex type.
 * <p>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;complexType name="ValidMessageProtocolsType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="ProtocolIdentifier" type="{}ProtocolIdentifierType" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ValidMessageProtocolsType", propOrder = {
    "protocolIdentifier"
})
public class ValidMessageProtocolsType {

    // Unbounded optional list. Zero ProtocolIdentifier elements gives an empty list through the
    // getter, never null.
    @XmlElement(name = "ProtocolIdentifier")
    protected List<ProtocolIdentifierType> protocolIdentifier;

    /**
     * Gets the value of the protocolIdentifier property.
     * <p>
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a {@code set} method for the protocolIdentifier property.
     * <p>
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getProtocolIdentifier().add(newItem);
     * </pre>
     * <p>
     * <p>
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ProtocolIdentifierType }
     */
    public List<ProtocolIdentifierType> getProtocolIdentifier() {
        // Created on demand, so reading this on a freshly created instance returns a new empty
        // list that is attached to the object.
        if (protocolIdentifier == null) {
            protocolIdentifier = new ArrayList<ProtocolIdentifierType>();
        }
        return this.protocolIdentifier;
    }

}
