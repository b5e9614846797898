/*
 * Holds one message entry of the adapter framework monitoring service as a JAXB bean that is bound
 * field by field, not through its accessors. Each optional element except timesFailed is a
 * JAXBElement reference that JAXB resolves against the matching scoped declaration in
 * ObjectFactory. A null field means the element is missing, while a JAXBElement with a null value
 * is present but nil. Setters take elements built by ObjectFactory and the getters hand them back.
 * serializeAdapterFrameworkData turns the whole entry into XML bytes under a root element that it
 * supplies itself.
 */
package com.garravan.irt.pro.adaptermessagemonitor.ws;

import com.garravan.irt.pro.adaptermessagemonitor.ws.data.BooleanAttribute;
import com.garravan.irt.pro.adaptermessagemonitor.ws.data.MessageInterface;
import com.garravan.irt.pro.adaptermessagemonitor.ws.data.MessageParty;

import java.io.ByteArrayOutputStream;
import java.util.Date;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.namespace.QName;
import javax.xml.transform.stream.StreamResult;

import org.springframework.oxm.jaxb.Jaxb2Marshaller;

/**
 * One message entry of the adapter framework as the monitoring service returns it; optional elements
 * are JAXB elements, absent when the service leaves them out.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AdapterFrameworkData", propOrder = {"cancelable", "connectionName", "direction", "endTime", "_interface", "messageID", "messageKey", "parentID", "protocol", "qualityOfService", "receiverInterface", "receiverName", "receiverParty", "referenceID", "restartable", "scenarioIdentifier", "senderInterface", "senderName", "senderParty", "startTime", "status", "timesFailed"})
public class AdapterFrameworkData {

    // Namespace of the root element written by serializeAdapterFrameworkData; it equals the
    // namespace in each element reference below, and as a static field it is not bound by JAXB.
    private static final String NAMESPACE = "urn:com.sap.aii.mdt.server.adapterframework.ws";

    // With XmlElementRef, JAXB writes this element under the QName that the JAXBElement itself
    // carries. When reading, it needs an ObjectFactory declaration with the same name and
    // namespace, scoped to this class. Renaming one side without the other breaks the binding.
    @XmlElementRef(name = "cancelable", namespace = "urn:com.sap.aii.mdt.server.adapterframework.ws", type = JAXBElement.class, required = false)
    protected JAXBElement<BooleanAttribute> cancelable;

    @XmlElementRef(name = "connectionName", namespace = "urn:com.sap.aii.mdt.server.adapterframework.ws", type = JAXBElement.class, required = false)
    protected JAXBElement<String> connectionName;

    @XmlElementRef(name = "direction", namespace = "urn:com.sap.aii.mdt.server.adapterframework.ws", type = JAXBElement.class, required = false)
    protected JAXBElement<String> direction;

    // endTime and startTime hold XMLGregorianCalendar values; only startTime has a Date helper
    // here, getStartTimeAsDate, so callers must convert endTime themselves.
    @XmlElementRef(name = "endTime", namespace = "urn:com.sap.aii.mdt.server.adapterframework.ws", type = JAXBElement.class, required = false)
    protected JAXBElement<XMLGregorianCalendar> endTime;

    // interface cannot be a Java identifier, so the field is _interface while the element stays
    // interface; propOrder lists field names, which is why it names _interface.
    @XmlElementRef(name = "interface", namespace = "urn:com.sap.aii.mdt.server.adapterframework.ws", type = JAXBElement.class, required = false)
    protected JAXBElement<MessageInterface> _interface;

    @XmlElementRef(name = "messageID", namespace = "urn:com.sap.aii.mdt.server.adapterframework.ws", type = JAXBElement.class, required = false)
    protected JAXBElement<String> messageID;

    @XmlElementRef(name = "messageKey", namespace = "urn:com.sap.aii.mdt.server.adapterframework.ws", type = JAXBElement.class, required = false)
    protected JAXBElement<String> messageKey;

    @XmlElementRef(name = "parentID", namespace = "urn:com.sap.aii.mdt.server.adapterframework.ws", type = JAXBElement.class, required = false)
    protected JAXBElement<String> parentID;

    @XmlElementRef(name = "protocol", namespace = "urn:com.sap.aii.mdt.server.adapterframework.ws", type = JAXBElement.class, required = false)
    protected JAXBElement<String> protocol;

    @XmlElementRef(name = "qualityOfService", namespace = "urn:com.sap.aii.mdt.server.adapterframework.ws", type = JAXBElement.class, required = false)
    protected JAXBElement<String> qualityOfService;

    @XmlElementRef(name = "receiverInterface", namespace = "urn:com.sap.aii.mdt.server.adapterframework.ws", type = JAXBElement.class, required = false)
    protected JAXBElement<MessageInterface> receiverInterface;

    @XmlElementRef(name = "receiverName", namespace = "urn:com.sap.aii.mdt.server.adapterframework.ws", type = JAXBElement.class, required = false)
    protected JAXBElement<String> receiverName;

    @XmlElementRef(name = "receiverParty", namespace = "urn:com.sap.aii.mdt.server.adapterframework.ws", type = JAXBElement.class, required = false)
    protected JAXBElement<MessageParty> receiverParty;

    @XmlElementRef(name = "referenceID", namespace = "urn:com.sap.aii.mdt.server.adapterframework.ws", type = JAXBElement.class, required = false)
    protected JAXBElement<String> referenceID;

    // Like cancelable, this element carries a BooleanAttribute, not a Java Boolean; a null field
    // and a nil element are two distinct ways for the flag to be missing.
    @XmlElementRef(name = "restartable", namespace = "urn:com.sap.aii.mdt.server.adapterframework.ws", type = JAXBElement.class, required = false)
    protected JAXBElement<BooleanAttribute> restartable;

    @XmlElementRef(name = "scenarioIdentifier", namespace = "urn:com.sap.aii.mdt.server.adapterframework.ws", type = JAXBElement.class, required = false)
    protected JAXBElement<String> scenarioIdentifier;

    @XmlElementRef(name = "senderInterface", namespace = "urn:com.sap.aii.mdt.server.adapterframework.ws", type = JAXBElement.class, required = false)
    protected JAXBElement<MessageInterface> senderInterface;

    @XmlElementRef(name = "senderName", namespace = "urn:com.sap.aii.mdt.server.adapterframework.ws", type = JAXBElement.class, required = false)
    protected JAXBElement<String> senderName;

    @XmlElementRef(name = "senderParty", namespace = "urn:com.sap.aii.mdt.server.adapterframework.ws", type = JAXBElement.class, required = false)
    protected JAXBElement<MessageParty> senderParty;

    @XmlElementRef(name = "startTime", namespace = "urn:com.sap.aii.mdt.server.adapterframework.ws", type = JAXBElement.class, required = false)
    protected JAXBElement<XMLGregorianCalendar> startTime;

    // status is a free String here; no set of allowed values is checked on reading or writing.
    @XmlElementRef(name = "status", namespace = "urn:com.sap.aii.mdt.server.adapterframework.ws", type = JAXBElement.class, required = false)
    protected JAXBElement<String> status;

    /**
     * A wrapper, so that a filter built from this type leaves the element out unless it is set.
     */
    @XmlElement(name = "timesFailed")
    protected Long timesFailed;

    // Returns the element as JAXB filled it: null when the response had no cancelable element, so
    // callers must check both the element and its getValue().
    public JAXBElement<BooleanAttribute> getCancelable() {
        return cancelable;
    }

    // Replaces the whole element; passing null drops it from the next marshalled output, and an
    // element built by ObjectFactory.createAdapterFrameworkDataCancelable gets the QName this
    // field expects.
    public void setCancelable(JAXBElement<BooleanAttribute> value) {
        this.cancelable = value;
    }

    public JAXBElement<String> getConnectionName() {
        return connectionName;
    }

    public void setConnectionName(JAXBElement<String> value) {
        this.connectionName = value;
    }

    public JAXBElement<String> getDirection() {
        return direction;
    }

    public void setDirection(JAXBElement<String> value) {
        this.direction = value;
    }

    public JAXBElement<XMLGregorianCalendar> getEndTime() {
        return endTime;
    }

    public void setEndTime(JAXBElement<XMLGregorianCalendar> value) {
        this.endTime = value;
    }

    // The accessors use the name Interface while the field is _interface, so code that maps
    // property names to field names must not assume they match.
    public JAXBElement<MessageInterface> getInterface() {
        return _interface;
    }

    public void setInterface(JAXBElement<MessageInterface> value) {
        this._interface = value;
    }

    public JAXBElement<String> getMessageID() {
        return messageID;
    }

    public void setMessageID(JAXBElement<String> value) {
        this.messageID = value;
    }

    public JAXBElement<String> getMessageKey() {
        return messageKey;
    }

    public void setMessageKey(JAXBElement<String> value) {
        this.messageKey = value;
    }

    public JAXBElement<String> getParentID() {
        return parentID;
    }

    public void setParentID(JAXBElement<String> value) {
        this.parentID = value;
    }

    public JAXBElement<String> getProtocol() {
        return protocol;
    }

    public void setProtocol(JAXBElement<String> value) {
        this.protocol = value;
    }

    public JAXBElement<String> getQualityOfService() {
        return qualityOfService;
    }

    public void setQualityOfService(JAXBElement<String> value) {
        this.qualityOfService = value;
    }

    public JAXBElement<MessageInterface> getReceiverInterface() {
        return receiverInterface;
    }

    public void setReceiverInterface(JAXBElement<MessageInterface> value) {
        this.receiverInterface = value;
    }

    public JAXBElement<String> getReceiverName() {
        return receiverName;
    }

    public void setReceiverName(JAXBElement<String> value) {
        this.receiverName = value;
    }

    public JAXBElement<MessageParty> getReceiverParty() {
        return receiverParty;
    }

    public void setReceiverParty(JAXBElement<MessageParty> value) {
        this.receiverParty = value;
    }

    public JAXBElement<String> getReferenceID() {
        return referenceID;
    }

    public void setReferenceID(JAXBElement<String> value) {
        this.referenceID = value;
    }

    public JAXBElement<BooleanAttribute> getRestartable() {
        return restartable;
    }

    public void setRestartable(JAXBElement<BooleanAttribute> value) {
        this.restartable = value;
    }

    public JAXBElement<String> getScenarioIdentifier() {
        return scenarioIdentifier;
    }

    public void setScenarioIdentifier(JAXBElement<String> value) {
        this.scenarioIdentifier = value;
    }

    public JAXBElement<MessageInterface> getSenderInterface() {
        return senderInterface;
    }

    public void setSenderInterface(JAXBElement<MessageInterface> value) {
        this.senderInterface = value;
    }

    public JAXBElement<String> getSenderName() {
        return senderName;
    }

    public void setSenderName(JAXBElement<String> value) {
        this.senderName = value;
    }

    public JAXBElement<MessageParty> getSenderParty() {
        return senderParty;
    }

    public void setSenderParty(JAXBElement<MessageParty> value) {
        this.senderParty = value;
    }

    public JAXBElement<XMLGregorianCalendar> getStartTime() {
        return startTime;
    }

    public void setStartTime(JAXBElement<XMLGregorianCalendar> value) {
        this.startTime = value;
    }

    public JAXBElement<String> getStatus() {
        return status;
    }

    public void setStatus(JAXBElement<String> value) {
        this.status = value;
    }

    /**
     * 0 when the element is absent.
     */
    public long getTimesFailed() {
        // Unboxes the nullable field. With no timesFailed element, JAXB leaves the field null and
        // this returns 0; an element holding 3 gives 3. A caller therefore cannot tell an absent
        // element from an explicit 0.
        return timesFailed != null ? timesFailed : 0L;
    }

    // setTimesFailed(null) removes the element from marshalled output, and getTimesFailed() then
    // reports 0.
    public void setTimesFailed(Long value) {
        this.timesFailed = value;
    }

    /**
     * The start time as a date; null when the element or its value is absent.
     */
    public Date getStartTimeAsDate() {
        // Both checks are needed because a startTime element read as nil has a null value. The
        // conversion goes through toGregorianCalendar, which falls back to the default time zone
        // when the XML value carries no zone. In that case the resulting instant depends on the
        // JVM setting.
        return startTime != null && startTime.getValue() != null ? startTime.getValue().toGregorianCalendar().getTime() : null;
    }

    /**
     * This entry as an AdapterFrameworkData XML document, marshalled with the given marshaller,
     * which must know this package.
     */
    public byte[] serializeAdapterFrameworkData(Jaxb2Marshaller marshaller) {
        // Buffers the XML in memory; toByteArray then returns a copy of exactly the bytes written.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // The type has XmlType but no XmlRootElement, so it is wrapped in a JAXBElement that names
        // the root AdapterFrameworkData in NAMESPACE. Marshalling failures surface as Spring's
        // unchecked XmlMappingException.
        marshaller.marshal(
            new JAXBElement<>(new QName(NAMESPACE, "AdapterFrameworkData"), AdapterFrameworkData.class, this),
            new StreamResult(outputStream)
        );
        // The bytes are in the encoding that the marshaller's properties name, which JAXB takes as
        // UTF-8 when none is set.
        return outputStream.toByteArray();
    }
}
