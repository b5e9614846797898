/*
 * Builds the message data types and the JAXBElement wrappers their optional children need. The
 * five plain create methods return empty instances. The seven element declarations each bind a
 * QName in the data namespace to one owning class through its scope, so one local name can appear
 * under different parents. The setters on the data types expect wrappers made here, whose QName
 * and scope match the element reference on the field.
 */
package com.garravan.irt.pro.adaptermessagemonitor.ws.data;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.namespace.QName;

/**
 * Creates the message data types and their optional elements.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * The party name and interface name constants are equal QNames; JAXB tells the two name
     * declarations apart only by their scope classes.
     */
    private static final QName _MessagePartyName_QNAME = new QName("urn:com.sap.aii.mdt.api.data", "name");
    private static final QName _MessageInterfaceName_QNAME = new QName("urn:com.sap.aii.mdt.api.data", "name");
    private static final QName _MessageInterfaceNamespace_QNAME = new QName("urn:com.sap.aii.mdt.api.data", "namespace");
    private static final QName _BooleanAttributeValue_QNAME = new QName("urn:com.sap.aii.mdt.api.data", "value");
    private static final QName _AuditLogEntryDataLocalizedText_QNAME = new QName("urn:com.sap.aii.mdt.api.data", "localizedText");
    private static final QName _AuditLogEntryDataStatus_QNAME = new QName("urn:com.sap.aii.mdt.api.data", "status");
    private static final QName _AuditLogEntryDataTimeStamp_QNAME = new QName("urn:com.sap.aii.mdt.api.data", "timeStamp");

    /**
     * Each fresh instance has all its wrapper fields null, so marshalling it writes no children.
     */
    public MessageParty createMessageParty() {
        return new MessageParty();
    }

    public MessageInterface createMessageInterface() {
        return new MessageInterface();
    }

    public BooleanAttribute createBooleanAttribute() {
        return new BooleanAttribute();
    }

    public AuditLogEntryData createAuditLogEntryData() {
        return new AuditLogEntryData();
    }

    /**
     * The returned list holder creates its inner list lazily on the first get.
     */
    public ArrayOfAuditLogEntryData createArrayOfAuditLogEntryData() {
        return new ArrayOfAuditLogEntryData();
    }

    /**
     * Shares its local name with createMessageInterfaceName; the scope argument,
     * MessageParty.class, decides which declaration an incoming name element resolves to.
     */
    @XmlElementDecl(namespace = "urn:com.sap.aii.mdt.api.data", name = "name", scope = MessageParty.class)
    public JAXBElement<String> createMessagePartyName(String value) {
        return new JAXBElement<>(_MessagePartyName_QNAME, String.class, MessageParty.class, value);
    }

    @XmlElementDecl(namespace = "urn:com.sap.aii.mdt.api.data", name = "name", scope = MessageInterface.class)
    public JAXBElement<String> createMessageInterfaceName(String value) {
        return new JAXBElement<>(_MessageInterfaceName_QNAME, String.class, MessageInterface.class, value);
    }

    @XmlElementDecl(namespace = "urn:com.sap.aii.mdt.api.data", name = "namespace", scope = MessageInterface.class)
    public JAXBElement<String> createMessageInterfaceNamespace(String value) {
        return new JAXBElement<>(_MessageInterfaceNamespace_QNAME, String.class, MessageInterface.class, value);
    }

    /**
     * The value is a boxed Boolean, so null can be passed, giving a wrapper that holds null rather
     * than no wrapper at all.
     */
    @XmlElementDecl(namespace = "urn:com.sap.aii.mdt.api.data", name = "value", scope = BooleanAttribute.class)
    public JAXBElement<Boolean> createBooleanAttributeValue(Boolean value) {
        return new JAXBElement<>(_BooleanAttributeValue_QNAME, Boolean.class, BooleanAttribute.class, value);
    }

    @XmlElementDecl(namespace = "urn:com.sap.aii.mdt.api.data", name = "localizedText", scope = AuditLogEntryData.class)
    public JAXBElement<String> createAuditLogEntryDataLocalizedText(String value) {
        return new JAXBElement<>(_AuditLogEntryDataLocalizedText_QNAME, String.class, AuditLogEntryData.class, value);
    }

    @XmlElementDecl(namespace = "urn:com.sap.aii.mdt.api.data", name = "status", scope = AuditLogEntryData.class)
    public JAXBElement<String> createAuditLogEntryDataStatus(String value) {
        return new JAXBElement<>(_AuditLogEntryDataStatus_QNAME, String.class, AuditLogEntryData.class, value);
    }

    /**
     * Each wrapper method passes its own value type and owning class to match the declaration
     * above it, so the two must be changed together.
     */
    @XmlElementDecl(namespace = "urn:com.sap.aii.mdt.api.data", name = "timeStamp", scope = AuditLogEntryData.class)
    public JAXBElement<XMLGregorianCalendar> createAuditLogEntryDataTimeStamp(XMLGregorianCalendar value) {
        return new JAXBElement<>(_AuditLogEntryDataTimeStamp_QNAME, XMLGregorianCalendar.class, AuditLogEntryData.class, value);
    }
}
