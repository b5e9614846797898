/*
 * Turns an adapter framework web service record, whose fields arrive as optional JAXB elements,
 * into a flat serializable bean of plain strings and dates, and then into monitored-message
 * metadata. The static builder reads each element behind null checks. The three interface elements
 * go through a shared helper trio that unwraps the interface first and then its name and
 * namespace. Lombok generates the accessors, and equality and hash code are limited to messageId,
 * so records with the same id compare equal even when every other field differs.
 */
package com.garravan.irt.pro.adaptermessagemonitor.dto;

import com.garravan.irt.common.model.monitoring.ProMonitoredMessageMetadata;
import com.garravan.irt.pro.adaptermessagemonitor.ws.AdapterFrameworkData;
import com.garravan.irt.pro.adaptermessagemonitor.ws.data.MessageInterface;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;

import javax.xml.bind.JAXBElement;

import lombok.Data;
import lombok.EqualsAndHashCode;
import org.apache.commons.lang3.StringUtils;

/**
 * Because equality rests only on messageId, a HashSet or map key holding these beans merges
 * records that share an id and keeps whichever was inserted first. Two beans with null ids also
 * compare equal.
 */
@Data
@EqualsAndHashCode(of = "messageId")
public class AdapterFrameworkIrtData implements Serializable {

    /**
     * Changing this value after the bean has been placed in a hash-based collection alters its
     * hash code, and the bean can then no longer be found there.
     */
    private String messageId;
    private String direction;
    private Date startTime;
    private Date endTime;
    private String messageKey;
    private String qualityOfService;
    private String referenceId;
    private String senderName;
    /**
     * Holds only the name element of the sender party; the builder reads nothing else from the
     * party object.
     */
    private String senderParty;
    private String receiverName;
    private String receiverParty;
    private String interfaceName;
    private String interfaceNamespace;
    private String senderInterfaceName;
    private String senderInterfaceNamespace;
    private String receiverInterfaceName;
    private String receiverInterfaceNamespace;
    private String status;
    private String scenarioIdentifier;
    private String parentId;
    private String protocol;
    private String connectionName;
    /**
     * The builder never fills this field or outboundGroupId, so both stay null unless a caller
     * uses the setters. Neither appears in the compressed key or in the metadata.
     */
    private String groupId;
    private String outboundGroupId;

    /**
     * Every absent JAXB element, or element with a null value, maps to a null field rather than
     * throwing. Each present value is read as the type its element declares, String or
     * XMLGregorianCalendar, so an element holding another type fails with ClassCastException.
     */
    public static AdapterFrameworkIrtData buildFromAdapterFrameworkData(AdapterFrameworkData adapterFrameworkData) {
        AdapterFrameworkIrtData adapterFrameworkIrtData = new AdapterFrameworkIrtData();
        adapterFrameworkIrtData.setDirection(adapterFrameworkData.getDirection() != null ? adapterFrameworkData.getDirection().getValue() : null);
        // toGregorianCalendar keeps the calendar's offset, so getTime yields the absolute instant;
        // a value of 10:00 at offset +02:00 becomes the same Date as 08:00 UTC.
        adapterFrameworkIrtData.setStartTime(adapterFrameworkData.getStartTime() != null && adapterFrameworkData.getStartTime().getValue() != null ? adapterFrameworkData.getStartTime().getValue().toGregorianCalendar().getTime() : null);
        adapterFrameworkIrtData.setEndTime(adapterFrameworkData.getEndTime() != null && adapterFrameworkData.getEndTime().getValue() != null ? adapterFrameworkData.getEndTime().getValue().toGregorianCalendar().getTime() : null);
        adapterFrameworkIrtData.setMessageId(adapterFrameworkData.getMessageID() != null ? adapterFrameworkData.getMessageID().getValue() : null);
        adapterFrameworkIrtData.setMessageKey(adapterFrameworkData.getMessageKey() != null ? adapterFrameworkData.getMessageKey().getValue() : null);
        adapterFrameworkIrtData.setQualityOfService(adapterFrameworkData.getQualityOfService() != null ? adapterFrameworkData.getQualityOfService().getValue() : null);
        adapterFrameworkIrtData.setReferenceId(adapterFrameworkData.getReferenceID() != null ? adapterFrameworkData.getReferenceID().getValue() : null);
        adapterFrameworkIrtData.setSenderName(adapterFrameworkData.getSenderName() != null ? adapterFrameworkData.getSenderName().getValue() : null);
        // Three levels must all be present (the element, its party value and the party's name
        // element); a gap at any level yields null instead of a NullPointerException.
        adapterFrameworkIrtData.setSenderParty(adapterFrameworkData.getSenderParty() != null && adapterFrameworkData.getSenderParty().getValue() != null && adapterFrameworkData.getSenderParty().getValue().getName() != null ? adapterFrameworkData.getSenderParty().getValue().getName().getValue() : null);
        // The wrapped interface is unwrapped once and then passed to both the name and the
        // namespace helpers, so the JAXB null checks are not repeated for each field.
        MessageInterface messageInterface = getMessageInterface(adapterFrameworkData.getInterface());
        adapterFrameworkIrtData.setInterfaceName(getMessageInterfaceName(messageInterface));
        adapterFrameworkIrtData.setInterfaceNamespace(getMessageInterfaceNamespace(messageInterface));
        MessageInterface messageSenderInterface = getMessageInterface(adapterFrameworkData.getSenderInterface());
        adapterFrameworkIrtData.setSenderInterfaceName(getMessageInterfaceName(messageSenderInterface));
        adapterFrameworkIrtData.setSenderInterfaceNamespace(getMessageInterfaceNamespace(messageSenderInterface));
        MessageInterface messageReceiverInterface = getMessageInterface(adapterFrameworkData.getReceiverInterface());
        adapterFrameworkIrtData.setReceiverInterfaceName(getMessageInterfaceName(messageReceiverInterface));
        adapterFrameworkIrtData.setReceiverInterfaceNamespace(getMessageInterfaceNamespace(messageReceiverInterface));
        adapterFrameworkIrtData.setReceiverName(adapterFrameworkData.getReceiverName() != null ? adapterFrameworkData.getReceiverName().getValue() : null);
        adapterFrameworkIrtData.setReceiverParty(adapterFrameworkData.getReceiverParty() != null && adapterFrameworkData.getReceiverParty().getValue() != null && adapterFrameworkData.getReceiverParty().getValue().getName() != null ? adapterFrameworkData.getReceiverParty().getValue().getName().getValue() : null);
        adapterFrameworkIrtData.setStatus(adapterFrameworkData.getStatus() != null ? adapterFrameworkData.getStatus().getValue() : null);
        adapterFrameworkIrtData.setScenarioIdentifier(adapterFrameworkData.getScenarioIdentifier() != null ? adapterFrameworkData.getScenarioIdentifier().getValue() : null);
        adapterFrameworkIrtData.setParentId(adapterFrameworkData.getParentID() != null ? adapterFrameworkData.getParentID().getValue() : null);
        adapterFrameworkIrtData.setProtocol(adapterFrameworkData.getProtocol() != null ? adapterFrameworkData.getProtocol().getValue() : null);
        adapterFrameworkIrtData.setConnectionName(adapterFrameworkData.getConnectionName() != null ? adapterFrameworkData.getConnectionName().getValue() : null);

        return adapterFrameworkIrtData;
    }

    /**
     * Returns null both when the element itself is absent and when it carries no value, so callers
     * need only one null check.
     */
    private static MessageInterface getMessageInterface(JAXBElement<MessageInterface> messageInterfaceJAXBElement) {
        MessageInterface messageInterface = null;
        if (messageInterfaceJAXBElement != null && messageInterfaceJAXBElement.getValue() != null) {
            messageInterface = messageInterfaceJAXBElement.getValue();
        }
        return messageInterface;
    }

    /**
     * Null when either the interface or its name element is missing.
     */
    private static String getMessageInterfaceName(MessageInterface messageInterface) {
        return messageInterface != null && messageInterface.getName() != null ? messageInterface.getName().getValue() : null;
    }

    /**
     * Same rule as the name helper, but applied to the namespace element.
     */
    private static String getMessageInterfaceNamespace(MessageInterface messageInterface) {
        return messageInterface != null && messageInterface.getNamespace() != null ? messageInterface.getNamespace().getValue() : null;
    }

    // Pipe-separated key of sender, interface and receiver; blank parts become empty strings
    public String getCompressedMessageInterface() {
        // Always produces six parts and five pipes. With senderParty null, senderName "S",
        // interfaceName "I", namespace "urn:n", receiverParty " " and receiverName "R", the result
        // is "|S|I|urn:n||R", and an all-blank record gives "|||||". Message id, direction and
        // status are left out, so different messages on the same route share one key.
        return StringUtils.join(Arrays.asList(
                StringUtils.defaultIfBlank(senderParty, ""),
                StringUtils.defaultIfBlank(senderName, ""),
                StringUtils.defaultIfBlank(interfaceName, ""),
                StringUtils.defaultIfBlank(interfaceNamespace, ""),
                StringUtils.defaultIfBlank(receiverParty, ""),
                StringUtils.defaultIfBlank(receiverName, "")
        ), "|");
    }

    /**
     * The monitored id is supplied by the caller and stored beside this record's own messageId.
     * senderName and receiverName go to the component fields. Direction, quality of service,
     * protocol, connection name, the sender and receiver interface fields and the group ids are
     * not carried over.
     */
    public ProMonitoredMessageMetadata createProMonitoredMessageMetadata(String monitoredMessageId) {
        ProMonitoredMessageMetadata proMonitoredMessageMetadata = new ProMonitoredMessageMetadata();
        proMonitoredMessageMetadata.setMonitoredMessageId(monitoredMessageId);
        proMonitoredMessageMetadata.setMessageId(this.messageId);
        proMonitoredMessageMetadata.setReferenceId(this.referenceId);
        proMonitoredMessageMetadata.setParentId(this.parentId);
        proMonitoredMessageMetadata.setMessageKey(this.messageKey);
        proMonitoredMessageMetadata.setScenarioId(this.scenarioIdentifier);
        proMonitoredMessageMetadata.setStatus(this.status);
        proMonitoredMessageMetadata.setStartTime(this.startTime);
        proMonitoredMessageMetadata.setEndTime(this.endTime);
        proMonitoredMessageMetadata.setSenderParty(this.senderParty);
        proMonitoredMessageMetadata.setSenderComponent(this.senderName);
        proMonitoredMessageMetadata.setInterfaceName(this.interfaceName);
        proMonitoredMessageMetadata.setInterfaceNamespace(this.interfaceNamespace);
        proMonitoredMessageMetadata.setReceiverParty(this.receiverParty);
        proMonitoredMessageMetadata.setReceiverComponent(this.receiverName);
        return proMonitoredMessageMetadata;
    }

}
