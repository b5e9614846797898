package com.garravan.irt.pro.integration.tpm.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Field-bound type. propOrder fixes the element order, and each entry must match a Java field name
 * exactly, including "_interface".
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DirectoryMessageContext", propOrder = {
    "_interface",
    "namespace",
    "senderComponent",
    "receiverComponent"
})
public class DirectoryMessageContext {

    // The field has a leading underscore because interface is a Java keyword. The XML element is
    // still named "Interface".
    @XmlElement(name = "Interface")
    protected String _interface;
    // Namespace element. Like every field here, it is omitted when null.
    @XmlElement(name = "Namespace")
    protected String namespace;
    // Sender component element. It is written only when set.
    @XmlElement(name = "SenderComponent")
    protected String senderComponent;
    // Receiver component element, which comes last in the element order.
    @XmlElement(name = "ReceiverComponent")
    protected String receiverComponent;

    /**
     * Gets the value of the interface property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getInterface() {
        return _interface;
    }

    /**
     * Sets the value of the interface property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setInterface(String value) {
        this._interface = value;
    }

    /**
     * Gets the value of the namespace property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getNamespace() {
        return namespace;
    }

    /**
     * Sets the value of the namespace property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setNamespace(String value) {
        this.namespace = value;
    }

    /**
     * Gets the value of the senderComponent property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getSenderComponent() {
        return senderComponent;
    }

    /**
     * Sets the value of the senderComponent property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setSenderComponent(String value) {
        this.senderComponent = value;
    }

    /**
     * Gets the value of the receiverComponent property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getReceiverComponent() {
        return receiverComponent;
    }

    /**
     * Sets the value of the receiverComponent property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setReceiverComponent(String value) {
        this.receiverComponent = value;
    }

}
