/*
 * Builds TrackedObject instances for repository objects and for child objects found inside a
 * parent's dom4j XML. createAndFillProTrackedObject fills identity, ownership, dates and an empty
 * payload BlobStoreEntry. createNewChildObject picks one of four child builders by the parent's
 * object type; three of them check the key's typeID and return null on a mismatch, and all of them
 * call createAndFillProTrackedObject with the parent's SWC, version, changer and change date.
 * Child names join leading key-node texts with the third pipe-separated segment of the parent's
 * name.
 */
package com.garravan.irt.changetracking.synchronization;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.util.IrtUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.tree.DefaultElement;

public class ProTrackedObjectsFactory extends TrackedObjectsFactory {

    public static TrackedObject createAndFillProTrackedObject(
        Agent agent,
        TrackedObjectType objectType,
        String name,
        String swcId,
        String swcName,
        String externalId,
        String externalVersionId,
        String changedBy,
        Date lastChangeDate
    ) {
        // Delegates with a null xmlNamespace, so objects built through this overload carry no
        // namespace in their additional data.
        return createAndFillProTrackedObject(
            agent,
            objectType,
            name,
            swcId,
            swcName,
            externalId,
            externalVersionId,
            changedBy,
            lastChangeDate,
            null
        );
    }

    public static TrackedObject createAndFillProTrackedObject(
        Agent agent,
        TrackedObjectType objectType,
        String name,
        String swcId,
        String swcName,
        String externalId,
        String externalVersionId,
        String changedBy,
        Date lastChangeDate,
        String xmlNamespace
    ) {
        TrackedObject trackedObject = new TrackedObject();
        setSystemIdToAdditionalData(trackedObject, agent);
        trackedObject.setOrganizationId(agent.getOrganizationId());
        trackedObject.setAgentId(agent.getId());
        trackedObject.setGroupId(UUID.randomUUID().toString());
        // Unlike the PI TPM factory, the registry type is not fixed but looked up from the object
        // type.
        trackedObject.setRegistryType(TrackedObjectType.getRegistryTypeByObjectType(objectType));
        trackedObject.setObjectType(objectType);
        trackedObject.setName(name);
        trackedObject.setSwcId(swcId);
        trackedObject.setSwcName(swcName);
        trackedObject.setExternalId(externalId);
        trackedObject.setExternalVersionId(externalVersionId);
        trackedObject.setCreationDate(new Date());
        trackedObject.setChangeBy(changedBy);
        // Clamps change dates more than one minute in the future to now: with now 12:00, a
        // lastChangeDate of 12:05 gives 12:04, which is after 12:00, so 12:00 is stored; 12:00:30
        // gives 11:59:30 and is kept. A null lastChangeDate makes DateUtils throw.
        Date currentDate = new Date();
        if (DateUtils.addMinutes(lastChangeDate, -1).after(currentDate)) {
            trackedObject.setLastChangeDate(currentDate);
        } else {
            trackedObject.setLastChangeDate(lastChangeDate);
        }
        // The namespace goes into the deserialized additional data; with the shorter overload it
        // is set to null.
        trackedObject.getDeserializedAdditionalData().setXmlNamespace(xmlNamespace);

        // No payload content or hash is attached here; only organization, type and creation date
        // are set on the entry.
        BlobStoreEntry payloadEntry = new BlobStoreEntry();
        payloadEntry.setOrganizationId(agent.getOrganizationId());
        payloadEntry.setEntryType(BlobStoreEntryType.TRACKED_OBJECT_PAYLOAD);
        payloadEntry.setCreationDate(new Date());

        trackedObject.setPayloadId(payloadEntry.getId());
        trackedObject.setPayloadEntry(payloadEntry);

        return trackedObject;
    }


    public static TrackedObject createNewChildObject(
        Agent agent,
        TrackedObjectType objectType,
        TrackedObject newState,
        DefaultElement childNode
    ) {

        TrackedObject newChildObject;

        // The parent's type decides how childNode is read: external definitions yield external
        // messages, service interfaces yield operations, imported archives yield archive programs,
        // and function modules yield RFC messages.
        switch (objectType) {
            case EXTERNAL_DEFINITION:
                newChildObject = createExternalMessageTrackedObject(
                    agent,
                    newState,
                    childNode
                );
                break;
            case SERVICE_INTERFACE:
                newChildObject = createOperationTrackedObject(
                    agent,
                    newState,
                    childNode
                );
                break;
            case IMPORTED_ARCHIVE:
                newChildObject = createArchiveProgramTrackedObject(
                    agent,
                    newState,
                    childNode
                );
                break;
            case FUNCTION_MODULE:
                newChildObject = createRfcMessageTrackedObject(
                    agent,
                    newState,
                    childNode
                );
                break;
            // Any other parent type is a caller error and raises ApplicationException instead of
            // returning null.
            default:
                throw new ApplicationException(String.format("%s is not expected to be used for a new child creation", objectType));
        }

        return newChildObject;
    }


    /**
     * Takes the oid straight from keyNode without checking typeID, so a key lacking an oid
     * attribute fails with NullPointerException. Category and the external-imports flag are
     * inherited from the parent's additional data.
     */
    public static TrackedObject createExternalMessageTrackedObject(
        Agent agent,
        TrackedObject newState,
        DefaultElement keyNode
    ) {
        String oid = keyNode.attribute("oid").getText();
        String name = buildExternalMessageName(newState, keyNode);
        TrackedObject newExternalMessage = ProTrackedObjectsFactory.createAndFillProTrackedObject(
            agent,
            TrackedObjectType.EXTERNAL_MESSAGE,
            name,
            newState.getSwcId(),
            newState.getSwcName(),
            oid,
            newState.getExternalVersionId(),
            newState.getChangeBy(),
            newState.getLastChangeDate()
        );

        newExternalMessage.getDeserializedAdditionalData().setExternalObjectId(oid);
        newExternalMessage.getDeserializedAdditionalData().setExternalVersionId(newState.getDeserializedAdditionalData().getExternalVersionId());
        newExternalMessage.getDeserializedAdditionalData().setCategory(newState.getDeserializedAdditionalData().getCategory());
        newExternalMessage.getDeserializedAdditionalData().setHasExternalImports(newState.getDeserializedAdditionalData().isHasExternalImports());
        return newExternalMessage;
    }

    /**
     * Returns null when the key's typeID is missing or not "ifmoper"; otherwise it gathers the
     * operation's links, request message name and synchronous flag from the element tree. The
     * idInfo, generic/lnks and content/operation paths must exist, or the chained element calls
     * throw NullPointerException.
     */
    public static TrackedObject createOperationTrackedObject(
        Agent agent,
        TrackedObject newState,
        DefaultElement operationElement
    ) {
        Element keyElement = operationElement
            .element("idInfo")
            .element("key");

        Attribute typeIdAttribute = keyElement.attribute("typeID");
        if (typeIdAttribute == null || !"ifmoper".equals(typeIdAttribute.getValue())) {
            return null;
        }

        String operationOid = keyElement.attribute("oid").getValue();
        Set<String> operationChildrenExternalObjectAndSwcIds = new HashSet<>();
        List<DefaultElement> lnkRoleElements = operationElement
            .element("generic")
            .element("lnks")
            .elements("lnkRole");
        String requestMessageName = null;
        // Each link whose key has an oid adds that oid joined with the parent's swcId; the Set
        // collapses duplicate links to one entry.
        for (DefaultElement lnkRoleElement : lnkRoleElements) {
            Element lnkKeyElement = lnkRoleElement
                .element("lnk")
                .element("key");
            String role = lnkRoleElement.attributeValue("role");
            // For a REQUEST link the text of its first elem child becomes the request message
            // name; if several REQUEST links exist, the last one wins.
            if ("REQUEST".equals(role)) {
                @SuppressWarnings("unchecked")
                List<Element> elements = lnkKeyElement.elements("elem");
                requestMessageName = elements.get(0).getStringValue();
            }
            Attribute oidAttribute = lnkKeyElement.attribute("oid");
            if (oidAttribute != null) {
                operationChildrenExternalObjectAndSwcIds.add(
                    IrtUtils.joinIds(oidAttribute.getValue(), newState.getSwcId())
                );
            }
        }

        // Only the exact text "true" marks the operation synchronous; a missing attribute or any
        // other value gives false.
        String isSynchronous = operationElement.element("content").element("operation").attributeValue("isSynchronous");

        String name = buildOperationName(newState, keyElement);
        TrackedObject newOperation = ProTrackedObjectsFactory.createAndFillProTrackedObject(
            agent,
            TrackedObjectType.OPERATION,
            name,
            newState.getSwcId(),
            newState.getSwcName(),
            operationOid,
            newState.getExternalVersionId(),
            newState.getChangeBy(),
            newState.getLastChangeDate()
        );

        newOperation.getDeserializedAdditionalData().setExternalObjectId(operationOid);
        newOperation.getDeserializedAdditionalData().setExternalVersionId(newState.getDeserializedAdditionalData().getExternalVersionId());
        newOperation.getDeserializedAdditionalData().setLinkedTrackedObjectExternalVersionAndSwcIds(operationChildrenExternalObjectAndSwcIds);
        newOperation.getDeserializedAdditionalData().setRequestMessageName(requestMessageName);
        newOperation.getDeserializedAdditionalData().setSynchronousOperation("true".equals(isSynchronous));

        return newOperation;
    }

    /**
     * Returns null unless the key's typeID is "MAP_ARCHIVE_PRG"; the key element sits directly
     * under the given element, unlike operations.
     */
    public static TrackedObject createArchiveProgramTrackedObject(
        Agent agent,
        TrackedObject newState,
        DefaultElement archiveProgramElement
    ) {
        Element keyElement = archiveProgramElement
            .element("key");

        Attribute typeIdAttribute = keyElement.attribute("typeID");
        if (typeIdAttribute == null || !"MAP_ARCHIVE_PRG".equals(typeIdAttribute.getValue())) {
            return null;
        }

        String archiveProgramOid = keyElement.attribute("oid").getValue();

        String name = buildArchiveProgramName(newState, keyElement);
        TrackedObject newArchiveProgram = ProTrackedObjectsFactory.createAndFillProTrackedObject(
            agent,
            TrackedObjectType.ARCHIVE_PROGRAM,
            name,
            newState.getSwcId(),
            newState.getSwcName(),
            archiveProgramOid,
            newState.getExternalVersionId(),
            newState.getChangeBy(),
            newState.getLastChangeDate()
        );

        newArchiveProgram.getDeserializedAdditionalData().setExternalObjectId(archiveProgramOid);
        newArchiveProgram.getDeserializedAdditionalData().setExternalVersionId(newState.getDeserializedAdditionalData().getExternalVersionId());
        return newArchiveProgram;
    }

    /**
     * Returns null unless the key's typeID is "rfcmsg"; only the oid and parent's version id are
     * added to the additional data.
     */
    public static TrackedObject createRfcMessageTrackedObject(
        Agent agent,
        TrackedObject newState,
        DefaultElement rfcMessageElement
    ) {
        Element keyElement = rfcMessageElement
            .element("key");

        Attribute typeIdAttribute = keyElement.attribute("typeID");
        if (typeIdAttribute == null || !"rfcmsg".equals(typeIdAttribute.getValue())) {
            return null;
        }

        String rfcMessageOid = keyElement.attribute("oid").getValue();

        String name = buildRfcMessageName(newState, keyElement);

        TrackedObject newRfcMessage = ProTrackedObjectsFactory.createAndFillProTrackedObject(
            agent,
            TrackedObjectType.RFC_MESSAGE,
            name,
            newState.getSwcId(),
            newState.getSwcName(),
            rfcMessageOid,
            newState.getExternalVersionId(),
            newState.getChangeBy(),
            newState.getLastChangeDate()
        );

        newRfcMessage.getDeserializedAdditionalData().setExternalObjectId(rfcMessageOid);
        newRfcMessage.getDeserializedAdditionalData().setExternalVersionId(newState.getDeserializedAdditionalData().getExternalVersionId());
        return newRfcMessage;
    }

    /**
     * Takes the first three child nodes of the key, which must be elements, or the cast throws;
     * fewer than three throws NoSuchElementException. Key texts A, B, C with parent name "X|Y|Z"
     * give "A|B|C|Z"; a parent name with under three segments throws
     * ArrayIndexOutOfBoundsException.
     */
    private static String buildExternalMessageName(TrackedObject newState, Element keyNode) {
        List<String> nameParts = new ArrayList<>();
        Iterator iterator = keyNode.nodeIterator();
        for (int i = 0; i < 3; i++) {
            Element defaultElement = (Element) iterator.next();
            nameParts.add(defaultElement.getText());
        }
        return String.format(
            "%s|%s",
            StringUtils.join(nameParts, "|"),
            newState.getName().split("\\|")[2]
        );
    }

    /**
     * Same scheme with two key nodes: texts A, B and parent name "X|Y|Z" give "A|B|Z".
     */
    private static String buildOperationName(TrackedObject newState, Element keyNode) {
        List<String> nameParts = new ArrayList<>();
        Iterator iterator = keyNode.nodeIterator();
        for (int i = 0; i < 2; i++) {
            Element defaultElement = (Element) iterator.next();
            nameParts.add(defaultElement.getText());
        }
        return String.format(
            "%s|%s",
            StringUtils.join(nameParts, "|"),
            newState.getName().split("\\|")[2]
        );
    }

    /**
     * Same scheme with four key nodes: texts A, B, C, D and parent name "X|Y|Z" give "A|B|C|D|Z".
     */
    private static String buildArchiveProgramName(TrackedObject newState, Element keyNode) {
        List<String> nameParts = new ArrayList<>();
        Iterator iterator = keyNode.nodeIterator();
        for (int i = 0; i < 4; i++) {
            Element defaultElement = (Element) iterator.next();
            nameParts.add(defaultElement.getText());
        }
        return String.format(
            "%s|%s",
            StringUtils.join(nameParts, "|"),
            newState.getName().split("\\|")[2]
        );
    }

    /**
     * Reads nodes by index instead of iterating, putting the third node before the second when at
     * least three exist.
     */
    private static String buildRfcMessageName(TrackedObject newState, Element keyNode) {
        List<String> nameParts = new ArrayList<>();
        // With nodes N0, N1, N2 and parent name "X|Y|Z" the result is "N2|N1|Z"; with only N0, N1
        // it is "N0|N1|Z".
        if (keyNode.nodeCount() >= 3) {
            nameParts.add(keyNode.node(2).getText());
        } else {
            nameParts.add(keyNode.node(0).getText());
        }
        nameParts.add(keyNode.node(1).getText());
        return String.format(
            "%s|%s",
            StringUtils.join(nameParts, "|"),
            newState.getName().split("\\|")[2]
        );
    }
}
