/*
 * Serves as the JAXB registry for the adapter framework types. Its no-argument methods create
 * empty instances of the bound classes, and its XmlElementDecl methods both declare and build each
 * optional element that the beans reference as JAXBElement. Each declaration is scoped to the
 * class that holds the element, so a local name such as messageKey can be declared once for
 * AdapterFrameworkData and once for AdminActionResult. Callers use the decl methods to wrap values
 * before handing them to the beans' setters.
 */
package com.garravan.irt.pro.adaptermessagemonitor.ws;

import com.garravan.irt.pro.adaptermessagemonitor.ws.data.BooleanAttribute;
import com.garravan.irt.pro.adaptermessagemonitor.ws.data.MessageInterface;
import com.garravan.irt.pro.adaptermessagemonitor.ws.data.MessageParty;
import com.garravan.irt.pro.adaptermessagemonitor.ws.lang.ArrayOfString;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.namespace.QName;

/**
 * Creates the adapter framework types and their optional elements.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Each QName pairs the shared namespace with one element's local name. QName is immutable, so
     * a single instance is reused by every JAXBElement that the matching create method builds.
     */
    private static final QName _AdapterFrameworkDataCancelable_QNAME = new QName("urn:com.sap.aii.mdt.server.adapterframework.ws", "cancelable");
    private static final QName _AdapterFrameworkDataConnectionName_QNAME = new QName("urn:com.sap.aii.mdt.server.adapterframework.ws", "connectionName");
    private static final QName _AdapterFrameworkDataDirection_QNAME = new QName("urn:com.sap.aii.mdt.server.adapterframework.ws", "direction");
    private static final QName _AdapterFrameworkDataEndTime_QNAME = new QName("urn:com.sap.aii.mdt.server.adapterframework.ws", "endTime");
    /**
     * The local name is interface, the XML name behind the _interface field of
     * AdapterFrameworkData.
     */
    private static final QName _AdapterFrameworkDataInterface_QNAME = new QName("urn:com.sap.aii.mdt.server.adapterframework.ws", "interface");
    private static final QName _AdapterFrameworkDataMessageID_QNAME = new QName("urn:com.sap.aii.mdt.server.adapterframework.ws", "messageID");
    /**
     * Equal in value to _AdminActionResultMessageKey_QNAME; the two stay apart only through the
     * scopes on their declarations.
     */
    private static final QName _AdapterFrameworkDataMessageKey_QNAME = new QName("urn:com.sap.aii.mdt.server.adapterframework.ws", "messageKey");
    private static final QName _AdapterFrameworkDataParentID_QNAME = new QName("urn:com.sap.aii.mdt.server.adapterframework.ws", "parentID");
    private static final QName _AdapterFrameworkDataProtocol_QNAME = new QName("urn:com.sap.aii.mdt.server.adapterframework.ws", "protocol");
    private static final QName _AdapterFrameworkDataQualityOfService_QNAME = new QName("urn:com.sap.aii.mdt.server.adapterframework.ws", "qualityOfService");
    private static final QName _AdapterFrameworkDataReceiverInterface_QNAME = new QName("urn:com.sap.aii.mdt.server.adapterframework.ws", "receiverInterface");
    private static final QName _AdapterFrameworkDataReceiverName_QNAME = new QName("urn:com.sap.aii.mdt.server.adapterframework.ws", "receiverName");
    private static final QName _AdapterFrameworkDataReceiverParty_QNAME = new QName("urn:com.sap.aii.mdt.server.adapterframework.ws", "receiverParty");
    private static final QName _AdapterFrameworkDataReferenceID_QNAME = new QName("urn:com.sap.aii.mdt.server.adapterframework.ws", "referenceID");
    private static final QName _AdapterFrameworkDataRestartable_QNAME = new QName("urn:com.sap.aii.mdt.server.adapterframework.ws", "restartable");
    private static final QName _AdapterFrameworkDataScenarioIdentifier_QNAME = new QName("urn:com.sap.aii.mdt.server.adapterframework.ws", "scenarioIdentifier");
    private static final QName _AdapterFrameworkDataSenderInterface_QNAME = new QName("urn:com.sap.aii.mdt.server.adapterframework.ws", "senderInterface");
    private static final QName _AdapterFrameworkDataSenderName_QNAME = new QName("urn:com.sap.aii.mdt.server.adapterframework.ws", "senderName");
    private static final QName _AdapterFrameworkDataSenderParty_QNAME = new QName("urn:com.sap.aii.mdt.server.adapterframework.ws", "senderParty");
    private static final QName _AdapterFrameworkDataStartTime_QNAME = new QName("urn:com.sap.aii.mdt.server.adapterframework.ws", "startTime");
    /**
     * The element names in this block must match, character for character, the names in the
     * XmlElementRef annotations of AdapterFrameworkData, or the references there cannot be bound.
     */
    private static final QName _AdapterFrameworkDataStatus_QNAME = new QName("urn:com.sap.aii.mdt.server.adapterframework.ws", "status");
    /**
     * These four QNames are used by the declarations scoped to AdapterFilter further down:
     * fromTime, scenarioIDs, statuses and toTime.
     */
    private static final QName _AdapterFilterFromTime_QNAME = new QName("urn:com.sap.aii.mdt.server.adapterframework.ws", "fromTime");
    private static final QName _AdapterFilterScenarioIDs_QNAME = new QName("urn:com.sap.aii.mdt.server.adapterframework.ws", "scenarioIDs");
    private static final QName _AdapterFilterStatuses_QNAME = new QName("urn:com.sap.aii.mdt.server.adapterframework.ws", "statuses");
    private static final QName _AdapterFilterToTime_QNAME = new QName("urn:com.sap.aii.mdt.server.adapterframework.ws", "toTime");
    /**
     * These three are scoped to AdminActionResult by the declarations that use them.
     */
    private static final QName _AdminActionResultMessageKey_QNAME = new QName("urn:com.sap.aii.mdt.server.adapterframework.ws", "messageKey");
    private static final QName _AdminActionResultResultCode_QNAME = new QName("urn:com.sap.aii.mdt.server.adapterframework.ws", "resultCode");
    private static final QName _AdminActionResultResultText_QNAME = new QName("urn:com.sap.aii.mdt.server.adapterframework.ws", "resultText");
    /**
     * id and name are short, generic local names; the IntegrationFlow scope on their declarations
     * keeps them from acting as global elements.
     */
    private static final QName _IntegrationFlowId_QNAME = new QName("urn:com.sap.aii.mdt.server.adapterframework.ws", "id");
    private static final QName _IntegrationFlowName_QNAME = new QName("urn:com.sap.aii.mdt.server.adapterframework.ws", "name");

    /**
     * Each of these no-argument methods only calls the constructor, so the instance carries no
     * defaults beyond what its own class sets.
     */
    public AdapterFilter createAdapterFilter() {
        return new AdapterFilter();
    }

    /**
     * A new entry has every field null, so it marshals with no child elements and getTimesFailed
     * reports 0.
     */
    public AdapterFrameworkData createAdapterFrameworkData() {
        return new AdapterFrameworkData();
    }

    /**
     * A new list wrapper holds no list yet; its getter creates one on the first call.
     */
    public ArrayOfAdapterFrameworkData createArrayOfAdapterFrameworkData() {
        return new ArrayOfAdapterFrameworkData();
    }

    /**
     * A new result has successful set to false, since that field is a primitive.
     */
    public AdminActionResult createAdminActionResult() {
        return new AdminActionResult();
    }

    public ArrayOfAdminActionResult createArrayOfAdminActionResult() {
        return new ArrayOfAdminActionResult();
    }

    public IntegrationFlow createIntegrationFlow() {
        return new IntegrationFlow();
    }

    public ArrayOfIntegrationFlow createArrayOfIntegrationFlow() {
        return new ArrayOfIntegrationFlow();
    }

    /**
     * The annotation's scope limits this declaration to elements inside AdapterFrameworkData, and
     * the JAXBElement built here records the same class as its scope. Passing null gives an
     * element that JAXB counts as nil, which is written with xsi:nil rather than left out. To
     * leave the element out, set the bean field to null instead.
     */
    @XmlElementDecl(namespace = "urn:com.sap.aii.mdt.server.adapterframework.ws", name = "cancelable", scope = AdapterFrameworkData.class)
    public JAXBElement<BooleanAttribute> createAdapterFrameworkDataCancelable(BooleanAttribute value) {
        return new JAXBElement<>(_AdapterFrameworkDataCancelable_QNAME, BooleanAttribute.class, AdapterFrameworkData.class, value);
    }

    @XmlElementDecl(namespace = "urn:com.sap.aii.mdt.server.adapterframework.ws", name = "connectionName", scope = AdapterFrameworkData.class)
    public JAXBElement<String> createAdapterFrameworkDataConnectionName(String value) {
        // Example: createAdapterFrameworkDataConnectionName("A") yields an element named
        // connectionName in the adapter framework namespace, with String as its declared type and
        // "A" as its value; setConnectionName stores it as it is.
        return new JAXBElement<>(_AdapterFrameworkDataConnectionName_QNAME, String.class, AdapterFrameworkData.class, value);
    }

    @XmlElementDecl(namespace = "urn:com.sap.aii.mdt.server.adapterframework.ws", name = "direction", scope = AdapterFrameworkData.class)
    public JAXBElement<String> createAdapterFrameworkDataDirection(String value) {
        return new JAXBElement<>(_AdapterFrameworkDataDirection_QNAME, String.class, AdapterFrameworkData.class, value);
    }

    /**
     * The calendar is stored by reference in the JAXBElement, so changing it afterwards changes
     * what a later marshal writes.
     */
    @XmlElementDecl(namespace = "urn:com.sap.aii.mdt.server.adapterframework.ws", name = "endTime", scope = AdapterFrameworkData.class)
    public JAXBElement<XMLGregorianCalendar> createAdapterFrameworkDataEndTime(XMLGregorianCalendar value) {
        return new JAXBElement<>(_AdapterFrameworkDataEndTime_QNAME, XMLGregorianCalendar.class, AdapterFrameworkData.class, value);
    }

    /**
     * Declares the element interface, which AdapterFrameworkData holds in its _interface field and
     * exposes through getInterface and setInterface.
     */
    @XmlElementDecl(namespace = "urn:com.sap.aii.mdt.server.adapterframework.ws", name = "interface", scope = AdapterFrameworkData.class)
    public JAXBElement<MessageInterface> createAdapterFrameworkDataInterface(MessageInterface value) {
        return new JAXBElement<>(_AdapterFrameworkDataInterface_QNAME, MessageInterface.class, AdapterFrameworkData.class, value);
    }

    @XmlElementDecl(namespace = "urn:com.sap.aii.mdt.server.adapterframework.ws", name = "messageID", scope = AdapterFrameworkData.class)
    public JAXBElement<String> createAdapterFrameworkDataMessageID(String value) {
        return new JAXBElement<>(_AdapterFrameworkDataMessageID_QNAME, String.class, AdapterFrameworkData.class, value);
    }

    @XmlElementDecl(namespace = "urn:com.sap.aii.mdt.server.adapterframework.ws", name = "messageKey", scope = AdapterFrameworkData.class)
    public JAXBElement<String> createAdapterFrameworkDataMessageKey(String value) {
        // Scoped to AdapterFrameworkData; the same local name is declared again for
        // AdminActionResult by createAdminActionResultMessageKey, and the two scopes keep them
        // apart.
        return new JAXBElement<>(_AdapterFrameworkDataMessageKey_QNAME, String.class, AdapterFrameworkData.class, value);
    }

    @XmlElementDecl(namespace = "urn:com.sap.aii.mdt.server.adapterframework.ws", name = "parentID", scope = AdapterFrameworkData.class)
    public JAXBElement<String> createAdapterFrameworkDataParentID(String value) {
        return new JAXBElement<>(_AdapterFrameworkDataParentID_QNAME, String.class, AdapterFrameworkData.class, value);
    }

    @XmlElementDecl(namespace = "urn:com.sap.aii.mdt.server.adapterframework.ws", name = "protocol", scope = AdapterFrameworkData.class)
    public JAXBElement<String> createAdapterFrameworkDataProtocol(String value) {
        return new JAXBElement<>(_AdapterFrameworkDataProtocol_QNAME, String.class, AdapterFrameworkData.class, value);
    }

    @XmlElementDecl(namespace = "urn:com.sap.aii.mdt.server.adapterframework.ws", name = "qualityOfService", scope = AdapterFrameworkData.class)
    public JAXBElement<String> createAdapterFrameworkDataQualityOfService(String value) {
        return new JAXBElement<>(_AdapterFrameworkDataQualityOfService_QNAME, String.class, AdapterFrameworkData.class, value);
    }

    /**
     * receiverInterface, like senderInterface and interface, carries a MessageInterface value;
     * once wrapped, only the QName tells the three apart.
     */
    @XmlElementDecl(namespace = "urn:com.sap.aii.mdt.server.adapterframework.ws", name = "receiverInterface", scope = AdapterFrameworkData.class)
    public JAXBElement<MessageInterface> createAdapterFrameworkDataReceiverInterface(MessageInterface value) {
        return new JAXBElement<>(_AdapterFrameworkDataReceiverInterface_QNAME, MessageInterface.class, AdapterFrameworkData.class, value);
    }

    @XmlElementDecl(namespace = "urn:com.sap.aii.mdt.server.adapterframework.ws", name = "receiverName", scope = AdapterFrameworkData.class)
    public JAXBElement<String> createAdapterFrameworkDataReceiverName(String value) {
        return new JAXBElement<>(_AdapterFrameworkDataReceiverName_QNAME, String.class, AdapterFrameworkData.class, value);
    }

    /**
     * receiverParty and senderParty share the MessageParty type, so the compiler does not stop a
     * senderParty element from being passed to setReceiverParty; only the QName differs.
     */
    @XmlElementDecl(namespace = "urn:com.sap.aii.mdt.server.adapterframework.ws", name = "receiverParty", scope = AdapterFrameworkData.class)
    public JAXBElement<MessageParty> createAdapterFrameworkDataReceiverParty(MessageParty value) {
        return new JAXBElement<>(_AdapterFrameworkDataReceiverParty_QNAME, MessageParty.class, AdapterFrameworkData.class, value);
    }

    @XmlElementDecl(namespace = "urn:com.sap.aii.mdt.server.adapterframework.ws", name = "referenceID", scope = AdapterFrameworkData.class)
    public JAXBElement<String> createAdapterFrameworkDataReferenceID(String value) {
        return new JAXBElement<>(_AdapterFrameworkDataReferenceID_QNAME, String.class, AdapterFrameworkData.class, value);
    }

    /**
     * restartable and cancelable both carry a BooleanAttribute, so the compiler cannot tell their
     * elements apart; only the QName does.
     */
    @XmlElementDecl(namespace = "urn:com.sap.aii.mdt.server.adapterframework.ws", name = "restartable", scope = AdapterFrameworkData.class)
    public JAXBElement<BooleanAttribute> createAdapterFrameworkDataRestartable(BooleanAttribute value) {
        return new JAXBElement<>(_AdapterFrameworkDataRestartable_QNAME, BooleanAttribute.class, AdapterFrameworkData.class, value);
    }

    /**
     * Wraps the scenario identifier string of an entry; no format is checked.
     */
    @XmlElementDecl(namespace = "urn:com.sap.aii.mdt.server.adapterframework.ws", name = "scenarioIdentifier", scope = AdapterFrameworkData.class)
    public JAXBElement<String> createAdapterFrameworkDataScenarioIdentifier(String value) {
        return new JAXBElement<>(_AdapterFrameworkDataScenarioIdentifier_QNAME, String.class, AdapterFrameworkData.class, value);
    }

    @XmlElementDecl(namespace = "urn:com.sap.aii.mdt.server.adapterframework.ws", name = "senderInterface", scope = AdapterFrameworkData.class)
    public JAXBElement<MessageInterface> createAdapterFrameworkDataSenderInterface(MessageInterface value) {
        return new JAXBElement<>(_AdapterFrameworkDataSenderInterface_QNAME, MessageInterface.class, AdapterFrameworkData.class, value);
    }

    @XmlElementDecl(namespace = "urn:com.sap.aii.mdt.server.adapterframework.ws", name = "senderName", scope = AdapterFrameworkData.class)
    public JAXBElement<String> createAdapterFrameworkDataSenderName(String value) {
        return new JAXBElement<>(_AdapterFrameworkDataSenderName_QNAME, String.class, AdapterFrameworkData.class, value);
    }

    @XmlElementDecl(namespace = "urn:com.sap.aii.mdt.server.adapterframework.ws", name = "senderParty", scope = AdapterFrameworkData.class)
    public JAXBElement<MessageParty> createAdapterFrameworkDataSenderParty(MessageParty value) {
        return new JAXBElement<>(_AdapterFrameworkDataSenderParty_QNAME, MessageParty.class, AdapterFrameworkData.class, value);
    }

    /**
     * startTime is the element that getStartTimeAsDate converts; a null value here makes that
     * method return null.
     */
    @XmlElementDecl(namespace = "urn:com.sap.aii.mdt.server.adapterframework.ws", name = "startTime", scope = AdapterFrameworkData.class)
    public JAXBElement<XMLGregorianCalendar> createAdapterFrameworkDataStartTime(XMLGregorianCalendar value) {
        return new JAXBElement<>(_AdapterFrameworkDataStartTime_QNAME, XMLGregorianCalendar.class, AdapterFrameworkData.class, value);
    }

    @XmlElementDecl(namespace = "urn:com.sap.aii.mdt.server.adapterframework.ws", name = "status", scope = AdapterFrameworkData.class)
    public JAXBElement<String> createAdapterFrameworkDataStatus(String value) {
        // Example: createAdapterFrameworkDataStatus(s) followed by setStatus gives, on
        // marshalling, a status child in the adapter framework namespace holding s;
        // setStatus(null) instead removes it.
        return new JAXBElement<>(_AdapterFrameworkDataStatus_QNAME, String.class, AdapterFrameworkData.class, value);
    }

    /**
     * The four declarations from here on are scoped to AdapterFilter; fromTime and toTime take
     * XMLGregorianCalendar values, like the time elements of AdapterFrameworkData.
     */
    @XmlElementDecl(namespace = "urn:com.sap.aii.mdt.server.adapterframework.ws", name = "fromTime", scope = AdapterFilter.class)
    public JAXBElement<XMLGregorianCalendar> createAdapterFilterFromTime(XMLGregorianCalendar value) {
        return new JAXBElement<>(_AdapterFilterFromTime_QNAME, XMLGregorianCalendar.class, AdapterFilter.class, value);
    }

    /**
     * scenarioIDs and statuses wrap an ArrayOfString, so a whole list of values travels as one
     * optional element. A null ArrayOfString gives a nil element, not an empty list.
     */
    @XmlElementDecl(namespace = "urn:com.sap.aii.mdt.server.adapterframework.ws", name = "scenarioIDs", scope = AdapterFilter.class)
    public JAXBElement<ArrayOfString> createAdapterFilterScenarioIDs(ArrayOfString value) {
        return new JAXBElement<>(_AdapterFilterScenarioIDs_QNAME, ArrayOfString.class, AdapterFilter.class, value);
    }

    @XmlElementDecl(namespace = "urn:com.sap.aii.mdt.server.adapterframework.ws", name = "statuses", scope = AdapterFilter.class)
    public JAXBElement<ArrayOfString> createAdapterFilterStatuses(ArrayOfString value) {
        return new JAXBElement<>(_AdapterFilterStatuses_QNAME, ArrayOfString.class, AdapterFilter.class, value);
    }

    @XmlElementDecl(namespace = "urn:com.sap.aii.mdt.server.adapterframework.ws", name = "toTime", scope = AdapterFilter.class)
    public JAXBElement<XMLGregorianCalendar> createAdapterFilterToTime(XMLGregorianCalendar value) {
        return new JAXBElement<>(_AdapterFilterToTime_QNAME, XMLGregorianCalendar.class, AdapterFilter.class, value);
    }

    /**
     * Declared a second time under the name messageKey, this time with scope AdminActionResult.
     * Without distinct scopes, the two declarations would share one QName in the same registry and
     * could not be told apart.
     */
    @XmlElementDecl(namespace = "urn:com.sap.aii.mdt.server.adapterframework.ws", name = "messageKey", scope = AdminActionResult.class)
    public JAXBElement<String> createAdminActionResultMessageKey(String value) {
        return new JAXBElement<>(_AdminActionResultMessageKey_QNAME, String.class, AdminActionResult.class, value);
    }

    /**
     * resultCode and resultText are plain strings in AdminActionResult; their values are not
     * interpreted here.
     */
    @XmlElementDecl(namespace = "urn:com.sap.aii.mdt.server.adapterframework.ws", name = "resultCode", scope = AdminActionResult.class)
    public JAXBElement<String> createAdminActionResultResultCode(String value) {
        return new JAXBElement<>(_AdminActionResultResultCode_QNAME, String.class, AdminActionResult.class, value);
    }

    @XmlElementDecl(namespace = "urn:com.sap.aii.mdt.server.adapterframework.ws", name = "resultText", scope = AdminActionResult.class)
    public JAXBElement<String> createAdminActionResultResultText(String value) {
        return new JAXBElement<>(_AdminActionResultResultText_QNAME, String.class, AdminActionResult.class, value);
    }

    /**
     * Scoped to IntegrationFlow, so this declaration applies only to the id child of that type.
     */
    @XmlElementDecl(namespace = "urn:com.sap.aii.mdt.server.adapterframework.ws", name = "id", scope = IntegrationFlow.class)
    public JAXBElement<String> createIntegrationFlowId(String value) {
        return new JAXBElement<>(_IntegrationFlowId_QNAME, String.class, IntegrationFlow.class, value);
    }

    /**
     * name, like id, takes a String; a null value gives a nil name element.
     */
    @XmlElementDecl(namespace = "urn:com.sap.aii.mdt.server.adapterframework.ws", name = "name", scope = IntegrationFlow.class)
    public JAXBElement<String> createIntegrationFlowName(String value) {
        return new JAXBElement<>(_IntegrationFlowName_QNAME, String.class, IntegrationFlow.class, value);
    }
}
