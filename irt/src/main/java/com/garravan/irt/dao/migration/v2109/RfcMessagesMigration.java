/*
 * Rewrites the RFC message tracked objects of one organization so that each shares its
 * function-module parent's payload and takes its name from that payload. Function modules and RFC
 * messages are loaded together and split by type, and each RFC message's parent links are loaded.
 * updatePayloadIds then repoints RFC messages to a parent's payload and collects the payload ids
 * it replaces into a shared list, which deletePayloads removes in chunks. The order matters: names
 * are built by reading the payloads the RFC messages point to after the reassignment. A payload's
 * link entries map rfcmsg oids to names, and that name replaces the first "|"-separated part of
 * each matching RFC message name.
 */
package com.garravan.irt.dao.migration.v2109;

import com.garravan.commons.Utils;
import com.garravan.commons.XMLUtils;
import com.garravan.irt.common.dto.criteria.BlobStoreEntrySearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.migration.DataMigration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.tree.DefaultElement;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;

@Service
public class RfcMessagesMigration extends DataMigration {

    private static final Logger log = LoggerFactory.getLogger(RfcMessagesMigration.class);

    private static final String PROPERTY_NAME = "rfcMessagesAreMigrated";

    private final TrackedObjectDao trackedObjectDao;
    private final BlobStoreEntryDao blobStoreEntryDao;

    public RfcMessagesMigration(
        PlatformTransactionManager platformTransactionManager,
        OrganizationDao organizationDao,
        PropertyDao propertyDao,
        TrackedObjectDao trackedObjectDao,
        BlobStoreEntryDao blobStoreEntryDao,
        @Value("${irt.deployment-type}") String deploymentType
    ) {
        super(platformTransactionManager, organizationDao, propertyDao, deploymentType);
        this.trackedObjectDao = trackedObjectDao;
        this.blobStoreEntryDao = blobStoreEntryDao;
    }

    @Override
    protected String getMigrationName() {
        return "RfcMessagesMigration";
    }

    @Override
    protected String getPropertyName() {
        return PROPERTY_NAME;
    }

    @Override
    protected void processForOrganization(String organizationId, boolean batchMode) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        // Both types come back from one query and are separated by object type in the loop below.
        trackedObjectSearchCriteria.setObjectTypes(Arrays.asList(TrackedObjectType.FUNCTION_MODULE, TrackedObjectType.RFC_MESSAGE));
        List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);

        List<TrackedObject> functionModules = new ArrayList<>();
        List<TrackedObject> rfcMessages = new ArrayList<>();

        for (TrackedObject trackedObject : trackedObjects) {
            // Only the two requested types are sorted; any other type would fall through the
            // switch and be ignored.
            switch (trackedObject.getObjectType()) {
                case FUNCTION_MODULE:
                    functionModules.add(trackedObject);
                    break;
                case RFC_MESSAGE:
                    rfcMessages.add(trackedObject);
                    break;
            }
        }

        // Parent links must be set before updatePayloadIds, which reads getParentObjectIds to find
        // a function-module parent.
        for (TrackedObject rfcMessage : rfcMessages) {
            rfcMessage.setParentObjectIds(trackedObjectDao.getAllParentLinksByObjectId(rfcMessage.getId(), batchMode));
        }

        List<String> payloadIdsForDeletion = new ArrayList<>();

        // there we update all child links information (set payloadId of parent function module)
        updatePayloadIds(rfcMessages, functionModules, payloadIdsForDeletion, batchMode);
        // there we delete the replaced payloads of rfc messages
        deletePayloads(payloadIdsForDeletion, batchMode);

        Map<String, String> oidToNewRfcMessageName = buildOidToNewRfcMessageName(rfcMessages, batchMode, organizationId);

        // after payload update we should also update names of all rfc messages
        updateRfcMessageNames(rfcMessages, oidToNewRfcMessageName, batchMode);
    }

    private void updatePayloadIds(
        List<TrackedObject> childObjects,
        List<TrackedObject> parentObjects,
        List<String> payloadIdsForDeletion,
        boolean batchMode
    ) {
        // Parent ids are indexed so each RFC message's parent list can be checked without scanning
        // every function module.
        Map<String, TrackedObject> parentObjectsMap = Utils.buildMapFromList(parentObjects, TrackedObject::getId, TrackedObject::getSelf);

        for (TrackedObject childObject : childObjects) {
            TrackedObject parentObject = null;
            // The first parent id that belongs to a function module wins; any later
            // function-module parents are not considered.
            for (String parentId : childObject.getParentObjectIds()) {
                if (parentObjectsMap.containsKey(parentId)) {
                    parentObject = parentObjectsMap.get(parentId);
                    break;
                }
            }

            // An RFC message with no function-module parent keeps its own payload, and that
            // payload is not queued for deletion.
            if (parentObject != null) {
                // The old id is recorded before it is overwritten, because deletion happens only
                // after all updates.
                payloadIdsForDeletion.add(childObject.getPayloadId());
                childObject.setPayloadId(parentObject.getPayloadId());
                trackedObjectDao.update(childObject, batchMode);
            }
        }
    }

    private void deletePayloads(List<String> payloadIdsForDeletion, boolean batchMode) {
        if (CollectionUtils.isEmpty(payloadIdsForDeletion)) {
            return;
        }

        // Deletes in slices of at most 1000 ids; for 2500 ids the slices are [0,1000), [1000,2000)
        // and [2000,2500).
        int payloadIdsNumber = payloadIdsForDeletion.size();

        int fromIndex = 0;
        while (fromIndex < payloadIdsNumber) {
            int toIndex = fromIndex + 1000;
            if (toIndex > payloadIdsNumber) {
                toIndex = payloadIdsNumber;
            }

            List<String> payloadIdsSubList = payloadIdsForDeletion.subList(fromIndex, toIndex);

            blobStoreEntryDao.deleteByIds(payloadIdsSubList, batchMode);

            fromIndex = toIndex;
        }
    }

    private Map<String, String> buildOidToNewRfcMessageName(List<TrackedObject> rfcMessages, boolean batchMode, String organizationId) {
        Map<String, String> oidToNewRfcMessageName = new HashMap<>();

        // A set is used so a payload shared by several RFC messages, such as one function module's
        // payload after the reassignment, is fetched and parsed once.
        Set<String> rfcMessagePayloadIds = Utils.getValuesSet(rfcMessages, TrackedObject::getPayloadId);
        BlobStoreEntrySearchCriteria blobStoreEntrySearchCriteria = new BlobStoreEntrySearchCriteria(organizationId);
        blobStoreEntrySearchCriteria.setBlobStoreEntryIds(new ArrayList<>(rfcMessagePayloadIds));
        List<BlobStoreEntry> blobStoreEntries = blobStoreEntryDao.searchWithPayloadsByCriteria(blobStoreEntrySearchCriteria, batchMode);

        for (BlobStoreEntry blobStoreEntry : blobStoreEntries) {
            byte[] payload = blobStoreEntry.getDecompressedPayload();
            Document document = XMLUtils.parseDocument(payload);
            // Every link under /xiObj/generic/lnks/lnkRole is scanned, but only keys typed rfcmsg
            // below contribute names.
            List<DefaultElement> childElements = XMLUtils.selectNodes(document, "/xiObj/generic/lnks/lnkRole/lnk");
            for (DefaultElement childElement : childElements) {
                Element keyElement = childElement.element("key");
                Attribute typeIdAttribute = keyElement.attribute("typeID");
                if (typeIdAttribute != null && "rfcmsg".equals(typeIdAttribute.getValue())) {
                    String rfcMessageOid = keyElement.attribute("oid").getValue();
                    String name;
                    // In dom4j, nodeCount and node(i) include text nodes as well as elements, so
                    // the name is the third child node when there are at least three, otherwise
                    // the first.
                    if (keyElement.nodeCount() >= 3) {
                        name = keyElement.node(2).getText();
                    } else {
                        name = keyElement.node(0).getText();
                    }
                    // When the same oid appears in several links or payloads, the last one read
                    // overwrites earlier names.
                    oidToNewRfcMessageName.put(rfcMessageOid, name);
                }
            }
        }
        return oidToNewRfcMessageName;
    }

    private void updateRfcMessageNames(List<TrackedObject> rfcMessages, Map<String, String> oidToNewRfcMessageName, boolean batchMode) {
        for (TrackedObject rfcMessage : rfcMessages) {
            String oldFullName = rfcMessage.getName();
            // The RFC message's external id is matched against the oid attribute read from the
            // payload keys.
            String newFirstPartOfTheName = oidToNewRfcMessageName.get(rfcMessage.getExternalId());
            // RFC messages with no matching oid keep their current name and are not updated.
            if (newFirstPartOfTheName == null) {
                log.warn("Can't find new name by for {}", rfcMessage);
                continue;
            }
            // StringUtils.split drops empty tokens, so "OLD|ns|swc" becomes [OLD, ns, swc] and,
            // with new name NEW, the result is "NEW|ns|swc", while "a||b" would rejoin as "NEW|b".
            String[] oldFullNameParts = StringUtils.split(oldFullName, "|");
            oldFullNameParts[0] = newFirstPartOfTheName;
            String newFullName = StringUtils.join(oldFullNameParts, "|");
            // The object is saved only when the rebuilt name differs from the stored one.
            if (!oldFullName.equals(newFullName)) {
                rfcMessage.setName(newFullName);
                trackedObjectDao.update(rfcMessage, batchMode);
                log.debug("{} was changed to {} for tracked object {}", oldFullName, newFullName, rfcMessage);
            } else {
                log.debug("{} was not changed for tracked object {}", oldFullName, rfcMessage);
            }
        }
    }
}
