/*
 * Turns an adapter framework message record, whose fields arrive wrapped in JAXB elements that may
 * be absent, into a flat serializable value of plain strings and dates, and then into monitoring
 * metadata. buildFromAdapterFrameworkData unwraps every element behind null checks, so a missing
 * wrapper or value becomes a null field rather than an exception. Three private helpers share the
 * unwrapping of the interface, sender interface and receiver interface. Equality and hash code use
 * only messageId. The builder never fills groupId or outboundGroupId; they change only through
 * their own setters.
 */
package com.garravan.irt.pro.adaptermessagemonitor.dto;

import com.garravan.irt.common.model.monitoring.ProMonitoredMessageMetadata;
import com.garravan.irt.pro.adaptermessagemonitor.ws.AdapterFrameworkData;
import com.garravan.irt.pro.adaptermessagemonitor.ws.data.MessageInterface;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;

import javax.xml.bind.JAXBElement;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import org.apache.commons.lang3.StringUtils;

import static org.apache.commons.lang3.StringUtils.defaultIfBlank;

/**
 * AF message data used by IRT
 */
@EqualsAndHashCode(of = { "messageId" })
@ToString
public class AdapterFrameworkIrtData implements Serializable {

    // This is the only field in equals and hashCode, so two instances with the same id are equal
    // even if every other field differs. Lombok treats two null ids as equal, so all records built
    // without a message id compare equal to each other.
    @Getter
    private String messageId;

    @Getter
    private String direction;

    @Getter
    private Date startTime;

    @Getter
    private Date endTime;

    @Getter
    private String messageKey;

    @Getter
    private String qualityOfService;

    @Getter
    private String referenceId;

    @Getter
    private String senderName;

    @Getter
    private String senderParty;

    @Getter
    private String receiverName;

    @Getter
    private String receiverParty;

    @Getter
    private String interfaceName;

    @Getter
    private String interfaceNamespace;

    @Getter
    private String senderInterfaceName;

    @Getter
    private String senderInterfaceNamespace;

    @Getter
    private String receiverInterfaceName;

    @Getter
    private String receiverInterfaceNamespace;

    @Getter
    private String status;

    @Getter
    private String scenarioIdentifier;

    @Getter
    private String parentId;

    @Getter
    private String groupId;

    @Getter
    private String outboundGroupId;

    // Builds a new instance field by field from the web-service record. Each JAXBElement is
    // checked for null before getValue is called, and any missing level yields null for that
    // field. The source record is only read, never changed.
    @SuppressWarnings("unchecked")
    public static AdapterFrameworkIrtData buildFromAdapterFrameworkData(AdapterFrameworkData adapterFrameworkData) {
        AdapterFrameworkIrtData adapterFrameworkIrtData = new AdapterFrameworkIrtData();
        adapterFrameworkIrtData.setDirection(adapterFrameworkData.getDirection() != null ? adapterFrameworkData.getDirection().getValue() : null);
        // Both the element and its XMLGregorianCalendar value must be non-null. The value then
        // goes through GregorianCalendar to a java.util.Date, which keeps the instant but not the
        // original time-zone offset.
        adapterFrameworkIrtData.setStartTime(adapterFrameworkData.getStartTime() != null && adapterFrameworkData.getStartTime().getValue() != null
            ? adapterFrameworkData.getStartTime().getValue().toGregorianCalendar().getTime()
            : null);
        adapterFrameworkIrtData.setEndTime(adapterFrameworkData.getEndTime() != null && adapterFrameworkData.getEndTime().getValue() != null
            ? adapterFrameworkData.getEndTime().getValue().toGregorianCalendar().getTime()
            : null);
        adapterFrameworkIrtData.setMessageId(adapterFrameworkData.getMessageID() != null ? adapterFrameworkData.getMessageID().getValue() : null);
        adapterFrameworkIrtData.setMessageKey(adapterFrameworkData.getMessageKey() != null ? adapterFrameworkData.getMessageKey().getValue() : null);
        adapterFrameworkIrtData.setQualityOfService(adapterFrameworkData.getQualityOfService() != null ? adapterFrameworkData.getQualityOfService().getValue() : null);
        adapterFrameworkIrtData.setReferenceId(adapterFrameworkData.getReferenceID() != null ? adapterFrameworkData.getReferenceID().getValue() : null);
        adapterFrameworkIrtData.setSenderName(adapterFrameworkData.getSenderName() != null ? adapterFrameworkData.getSenderName().getValue() : null);
        // Party names are nested three levels deep: the element, the party object inside it, and
        // that object's name element. Every level is checked, so a party without a name gives
        // null.
        adapterFrameworkIrtData.setSenderParty(adapterFrameworkData.getSenderParty() != null && adapterFrameworkData.getSenderParty().getValue() != null
            && adapterFrameworkData.getSenderParty().getValue().getName() != null
            ? adapterFrameworkData.getSenderParty().getValue().getName().getValue()
            : null);

        // The same two helpers serve all three interfaces. A missing element gives a null
        // MessageInterface, and that makes both its name and its namespace null.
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
        // Receiver party is unwrapped through the same three-level null chain as sender party.
        adapterFrameworkIrtData.setReceiverParty(adapterFrameworkData.getReceiverParty() != null && adapterFrameworkData.getReceiverParty().getValue() != null
            && adapterFrameworkData.getReceiverParty().getValue().getName() != null
            ? adapterFrameworkData.getReceiverParty().getValue().getName().getValue()
            : null);
        adapterFrameworkIrtData.setStatus(adapterFrameworkData.getStatus() != null ? adapterFrameworkData.getStatus().getValue() : null);
        adapterFrameworkIrtData.setScenarioIdentifier(adapterFrameworkData.getScenarioIdentifier() != null
            ? adapterFrameworkData.getScenarioIdentifier().getValue()
            : null);
        adapterFrameworkIrtData.setParentId(adapterFrameworkData.getParentID() != null ? adapterFrameworkData.getParentID().getValue() : null);

        // groupId and outboundGroupId stay null here.
        return adapterFrameworkIrtData;
    }

    // Returns the wrapped interface only when both the element and its value are present, and null
    // otherwise.
    private static MessageInterface getMessageInterface(JAXBElement<MessageInterface> messageInterfaceJAXBElement) {
        MessageInterface messageInterface = null;
        if (messageInterfaceJAXBElement != null && messageInterfaceJAXBElement.getValue() != null) {
            messageInterface = messageInterfaceJAXBElement.getValue();
        }
        return messageInterface;
    }

    // Null-tolerant. It returns null when either the interface or its name element is missing.
    private static String getMessageInterfaceName(MessageInterface messageInterface) {
        return messageInterface != null && messageInterface.getName() != null ? messageInterface.getName().getValue() : null;
    }

    // Follows the same null rule as getMessageInterfaceName, applied to the namespace element.
    private static String getMessageInterfaceNamespace(MessageInterface messageInterface) {
        return messageInterface != null && messageInterface.getNamespace() != null ? messageInterface.getNamespace().getValue() : null;
    }

    // Joins six fields in a fixed order with "|", turning null or blank values (including
    // whitespace-only ones) into empty strings, so the result always has exactly five separators.
    // Example: senderParty "P1", senderName null, interfaceName "I", interfaceNamespace "urn:x",
    // receiverParty "  ", receiverName "R" gives "P1||I|urn:x||R". Changing the order or the
    // separator changes every string this produces.
    public String getCompressedMessageInterface() {
        return StringUtils.join(Arrays.asList(defaultIfBlank(senderParty, ""), defaultIfBlank(senderName, ""), defaultIfBlank(interfaceName, ""),
            defaultIfBlank(interfaceNamespace, ""), defaultIfBlank(receiverParty, ""), defaultIfBlank(receiverName, "")), "|");
    }

    // Copies fields into a new metadata object under the caller-supplied monitored message id.
    // senderName and receiverName map to the component setters. direction, qualityOfService, the
    // sender and receiver interface fields, groupId and outboundGroupId are not copied.
    public ProMonitoredMessageMetadata createProMonitoredMessageMetadata(String monitoredMessageId) {
        ProMonitoredMessageMetadata proMonitoredMessageMetadata = new ProMonitoredMessageMetadata();

        proMonitoredMessageMetadata.setMonitoredMessageId(monitoredMessageId);
        proMonitoredMessageMetadata.setMessageId(messageId);
        proMonitoredMessageMetadata.setReferenceId(referenceId);
        proMonitoredMessageMetadata.setParentId(parentId);
        proMonitoredMessageMetadata.setMessageKey(messageKey);
        proMonitoredMessageMetadata.setScenarioId(scenarioIdentifier);
        proMonitoredMessageMetadata.setStatus(status);
        proMonitoredMessageMetadata.setStartTime(startTime);
        proMonitoredMessageMetadata.setEndTime(endTime);
        proMonitoredMessageMetadata.setSenderParty(senderParty);
        proMonitoredMessageMetadata.setSenderComponent(senderName);
        proMonitoredMessageMetadata.setInterfaceName(interfaceName);
        proMonitoredMessageMetadata.setInterfaceNamespace(interfaceNamespace);
        proMonitoredMessageMetadata.setReceiverParty(receiverParty);
        proMonitoredMessageMetadata.setReceiverComponent(receiverName);

        return proMonitoredMessageMetadata;
    }

    // Plain assignment with no checks. Because equals and hashCode depend on messageId, changing
    // it after the instance has been put in a hash-based collection leaves it under its old hash.
    public void setMessageId(final String messageId) {
        this.messageId = messageId;
    }

    public void setDirection(final String direction) {
        this.direction = direction;
    }

    // Stores the given Date reference itself, so later changes to that Date object show up in this
    // instance.
    public void setStartTime(final Date startTime) {
        this.startTime = startTime;
    }

    // Like setStartTime, this keeps the caller's Date reference.
    public void setEndTime(final Date endTime) {
        this.endTime = endTime;
    }

    public void setMessageKey(final String messageKey) {
        this.messageKey = messageKey;
    }

    public void setQualityOfService(final String qualityOfService) {
        this.qualityOfService = qualityOfService;
    }

    public void setReferenceId(final String referenceId) {
        this.referenceId = referenceId;
    }

    public void setSenderName(final String senderName) {
        this.senderName = senderName;
    }

    public void setSenderParty(final String senderParty) {
        this.senderParty = senderParty;
    }

    public void setReceiverName(final String receiverName) {
        this.receiverName = receiverName;
    }

    public void setReceiverParty(final String receiverParty) {
        this.receiverParty = receiverParty;
    }

    public void setInterfaceName(final String interfaceName) {
        this.interfaceName = interfaceName;
    }

    public void setInterfaceNamespace(final String interfaceNamespace) {
        this.interfaceNamespace = interfaceNamespace;
    }

    public void setSenderInterfaceName(final String senderInterfaceName) {
        this.senderInterfaceName = senderInterfaceName;
    }

    public void setSenderInterfaceNamespace(final String senderInterfaceNamespace) {
        this.senderInterfaceNamespace = senderInterfaceNamespace;
    }

    public void setReceiverInterfaceName(final String receiverInterfaceName) {
        this.receiverInterfaceName = receiverInterfaceName;
    }

    public void setReceiverInterfaceNamespace(final String receiverInterfaceNamespace) {
        this.receiverInterfaceNamespace = receiverInterfaceNamespace;
    }

    public void setStatus(final String status) {
        this.status = status;
    }

    public void setScenarioIdentifier(final String scenarioIdentifier) {
        this.scenarioIdentifier = scenarioIdentifier;
    }

    public void setParentId(final String parentId) {
        this.parentId = parentId;
    }

    // The only way groupId gets a value. It is not included in the compressed interface string or
    // the metadata.
    public void setGroupId(final String groupId) {
        this.groupId = groupId;
    }

    // The only way outboundGroupId gets a value. Like groupId, it is left out of both derived
    // outputs.
    public void setOutboundGroupId(final String outboundGroupId) {
        this.outboundGroupId = outboundGroupId;
    }
}
