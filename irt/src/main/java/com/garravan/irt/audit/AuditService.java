/*
 * Creates, links, stores, searches and deletes audit entries. The static factories fill an
 * AuditEntry with the creation time, order number 1, event type, level, author, group id and
 * header, and give it an empty, mutable link list. The add…Link helpers then append one
 * EntityToAuditEntryLink per related object. save and saveWithBatchMode insert the entry first and
 * then its links, copying the entry's id into each link after the insert. The REQUIRES_NEW methods
 * run in their own transaction, while the saveInTheSameTransaction methods join the caller's
 * transaction, and the batch variants use the separately qualified mapper and flush explicitly.
 */
package com.garravan.irt.audit;

import com.garravan.irt.common.dto.criteria.AuditEntrySearchCriteria;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.MessageRun;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.common.model.TestingTemplate;
import com.garravan.irt.common.model.TestingTemplateRun;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.audit.AuditEntry;
import com.garravan.irt.common.model.audit.EntityToAuditEntryLink;
import com.garravan.irt.common.model.enumeration.EntityType;
import com.garravan.irt.common.model.enumeration.EventLevel;
import com.garravan.irt.common.model.enumeration.EventName;
import com.garravan.irt.common.model.enumeration.EventType;
import com.garravan.irt.common.model.enumeration.Role;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.dao.AuditEntryMapper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.SetUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
public class AuditService {

    /**
     * Used for single inserts, the link insert in saveWithLinkToEntity, searches and deletes.
     */
    private final AuditEntryMapper auditEntryMapper;
    /**
     * Used only by the batch methods, each of which calls flush after its inserts.
     */
    private final AuditEntryMapper batchAuditEntryMapper;

    public AuditService(
        AuditEntryMapper auditEntryMapper,
        @Qualifier("batchAuditEntryMapper") AuditEntryMapper batchAuditEntryMapper
    ) {
        this.auditEntryMapper = auditEntryMapper;
        this.batchAuditEntryMapper = batchAuditEntryMapper;
    }

    /**
     * Lifecycle entries are TRACE level. A null groupId is replaced with a fresh random UUID
     * string, so entries from this factory always carry a group id; callers that want several
     * entries grouped pass one shared id.
     */
    public static AuditEntry objectLifecycleAuditEntry(String username, EventName eventName, String messageHeader, String groupId, String organizationId) {
        AuditEntry auditEntry = new AuditEntry();
        auditEntry.setOrganizationId(organizationId);
        auditEntry.setCreationDate(new Date());
        auditEntry.setOrderNumber(1);
        auditEntry.setEventType(EventType.OBJECT_LIFECYCLE);
        auditEntry.setEventLevel(EventLevel.TRACE);
        auditEntry.setCreatedBy(username);
        auditEntry.setEventName(eventName);

        if (groupId == null) {
            groupId = UUID.randomUUID().toString();
        }
        auditEntry.setGroupId(groupId);
        auditEntry.setMessageHeader(messageHeader);
        auditEntry.setEntityToAuditEntryLinks(new ArrayList<>());
        return auditEntry;
    }

    /**
     * Unlike the lifecycle factory, groupId is stored as given, including null, and no message is
     * set.
     */
    public static AuditEntry successfulImportFromOldSystemAuditEntry(String username, EventName eventName, String messageHeader, String groupId, String organizationId) {
        AuditEntry auditEntry = new AuditEntry();
        auditEntry.setOrganizationId(organizationId);
        auditEntry.setCreationDate(new Date());
        auditEntry.setOrderNumber(1);
        auditEntry.setEventType(EventType.IMPORT_FROM_OLD_SYSTEM);
        auditEntry.setEventLevel(EventLevel.INFO);
        auditEntry.setCreatedBy(username);
        auditEntry.setEventName(eventName);
        auditEntry.setGroupId(groupId);
        auditEntry.setMessageHeader(messageHeader);
        auditEntry.setEntityToAuditEntryLinks(new ArrayList<>());
        return auditEntry;
    }

    /**
     * Same as the successful import entry except for the ERROR level and the extra message text.
     */
    public static AuditEntry failedImportFromOldSystemAuditEntry(String username, EventName eventName, String messageHeader, String message, String groupId, String organizationId) {
        AuditEntry auditEntry = new AuditEntry();
        auditEntry.setOrganizationId(organizationId);
        auditEntry.setCreationDate(new Date());
        auditEntry.setOrderNumber(1);
        auditEntry.setEventType(EventType.IMPORT_FROM_OLD_SYSTEM);
        auditEntry.setEventLevel(EventLevel.ERROR);
        auditEntry.setCreatedBy(username);
        auditEntry.setEventName(eventName);
        auditEntry.setGroupId(groupId);
        auditEntry.setMessageHeader(messageHeader);
        auditEntry.setMessage(message);
        auditEntry.setEntityToAuditEntryLinks(new ArrayList<>());
        return auditEntry;
    }

    /**
     * Always starts a new group, because a random UUID is passed and the null check in the full
     * overload never fires from here.
     */
    public static AuditEntry objectLifecycleAuditEntry(String username, EventName eventName, String messageHeader, String organizationId) {
        return objectLifecycleAuditEntry(username, eventName, messageHeader, UUID.randomUUID().toString(), organizationId);
    }

    /**
     * Passes null for messageHeader, together with a new random group id.
     */
    public static AuditEntry objectLifecycleAuditEntry(String username, EventName eventName, String organizationId) {
        return objectLifecycleAuditEntry(username, eventName, null, UUID.randomUUID().toString(), organizationId);
    }

    public static void addTestCaseLinkToAuditEntry(AuditEntry auditEntry, TestCase testCase) {
        addTestCaseLinkToAuditEntry(auditEntry, testCase.getId(), testCase.getTitle());
    }

    /**
     * The link copies auditEntry.getId() as it stands now, which for an entry not yet inserted is
     * whatever id it already holds; save and saveWithBatchMode overwrite it with the id present
     * after the insert. The entry's link list must be non-null and mutable, as the factories above
     * make it.
     */
    public static void addTestCaseLinkToAuditEntry(AuditEntry auditEntry, String testCaseId, String testCaseTitle) {
        EntityToAuditEntryLink entityToAuditEntryLinkTestCase = new EntityToAuditEntryLink();
        entityToAuditEntryLinkTestCase.setEntityType(EntityType.TEST_CASE);
        entityToAuditEntryLinkTestCase.setEntityId(testCaseId);
        entityToAuditEntryLinkTestCase.setEntityTitle(testCaseTitle);
        entityToAuditEntryLinkTestCase.setAuditEntryId(auditEntry.getId());
        auditEntry.getEntityToAuditEntryLinks().add(entityToAuditEntryLinkTestCase);
    }

    /**
     * The title comes from getEntityTitle(), whereas the test case and testing template helpers
     * read getTitle().
     */
    public static void addIntegrationObjectLinkToAuditEntry(AuditEntry auditEntry, IntegrationObject integrationObject) {
        EntityToAuditEntryLink entityToAuditEntryLinkTestObject = new EntityToAuditEntryLink();
        entityToAuditEntryLinkTestObject.setEntityType(EntityType.INTEGRATION_OBJECT);
        entityToAuditEntryLinkTestObject.setEntityId(integrationObject.getId());
        entityToAuditEntryLinkTestObject.setEntityTitle(integrationObject.getEntityTitle());
        entityToAuditEntryLinkTestObject.setAuditEntryId(auditEntry.getId());
        auditEntry.getEntityToAuditEntryLinks().add(entityToAuditEntryLinkTestObject);
    }

    public static void addTestingTemplateLinkToAuditEntry(AuditEntry auditEntry, TestingTemplate testingTemplate) {
        addTestingTemplateLinkToAuditEntry(auditEntry, testingTemplate.getId(), testingTemplate.getTitle());
    }

    public static void addTestingTemplateLinkToAuditEntry(AuditEntry auditEntry, String testingTemplateId, String testingTemplateTitle) {
        EntityToAuditEntryLink entityToAuditEntryLinkTestCase = new EntityToAuditEntryLink();
        entityToAuditEntryLinkTestCase.setEntityType(EntityType.TESTING_TEMPLATE);
        entityToAuditEntryLinkTestCase.setEntityId(testingTemplateId);
        entityToAuditEntryLinkTestCase.setEntityTitle(testingTemplateTitle);
        entityToAuditEntryLinkTestCase.setAuditEntryId(auditEntry.getId());
        auditEntry.getEntityToAuditEntryLinks().add(entityToAuditEntryLinkTestCase);
    }

    public static void addMessageLinkToAuditEntry(AuditEntry auditEntry, Message message) {
        addMessageLinkToAuditEntry(auditEntry, message.getId(), message.getEntityTitle());
    }

    public static void addMessageLinkToAuditEntry(AuditEntry auditEntry, String messageId, String messageTitle) {
        EntityToAuditEntryLink entityToAuditEntryLinkTestCase = new EntityToAuditEntryLink();
        entityToAuditEntryLinkTestCase.setEntityType(EntityType.MESSAGE);
        entityToAuditEntryLinkTestCase.setEntityId(messageId);
        entityToAuditEntryLinkTestCase.setEntityTitle(messageTitle);
        entityToAuditEntryLinkTestCase.setAuditEntryId(auditEntry.getId());
        auditEntry.getEntityToAuditEntryLinks().add(entityToAuditEntryLinkTestCase);
    }

    public static void addTestRunLinkToAuditEntry(AuditEntry auditEntry, TestRun testRun) {
        addTestRunLinkToAuditEntry(auditEntry, testRun.getId(), testRun.getEntityTitle());
    }

    public static void addTestRunLinkToAuditEntry(AuditEntry auditEntry, String testRunId, String testRunTitle) {
        EntityToAuditEntryLink entityToAuditEntryLinkTestCase = new EntityToAuditEntryLink();
        entityToAuditEntryLinkTestCase.setEntityType(EntityType.TEST_RUN);
        entityToAuditEntryLinkTestCase.setEntityId(testRunId);
        entityToAuditEntryLinkTestCase.setEntityTitle(testRunTitle);
        entityToAuditEntryLinkTestCase.setAuditEntryId(auditEntry.getId());
        auditEntry.getEntityToAuditEntryLinks().add(entityToAuditEntryLinkTestCase);
    }

    public static void addTestRunResultLinkToAuditEntry(AuditEntry auditEntry, TestRunResult testRunResult) {
        addTestRunResultLinkToAuditEntry(auditEntry, testRunResult.getId(), testRunResult.getEntityTitle());
    }

    public static void addMessageRunLinkToAuditEntry(AuditEntry auditEntry, MessageRun messageRun) {
        addMessageRunLinkToAuditEntry(auditEntry, messageRun.getId(), messageRun.getEntityTitle());
    }

    public static void addTestRunResultLinkToAuditEntry(AuditEntry auditEntry, String testRunResultId, String testRunResultTitle) {
        EntityToAuditEntryLink entityToAuditEntryLinkTestCase = new EntityToAuditEntryLink();
        entityToAuditEntryLinkTestCase.setEntityType(EntityType.TEST_RUN_RESULT);
        entityToAuditEntryLinkTestCase.setEntityId(testRunResultId);
        entityToAuditEntryLinkTestCase.setEntityTitle(testRunResultTitle);
        entityToAuditEntryLinkTestCase.setAuditEntryId(auditEntry.getId());
        auditEntry.getEntityToAuditEntryLinks().add(entityToAuditEntryLinkTestCase);
    }

    public static void addMessageRunLinkToAuditEntry(AuditEntry auditEntry, String messageRunId, String messageRunTitle) {
        EntityToAuditEntryLink entityToAuditEntry = new EntityToAuditEntryLink();
        entityToAuditEntry.setEntityType(EntityType.MESSAGE_RUN);
        entityToAuditEntry.setEntityId(messageRunId);
        entityToAuditEntry.setEntityTitle(messageRunTitle);
        entityToAuditEntry.setAuditEntryId(auditEntry.getId());
        auditEntry.getEntityToAuditEntryLinks().add(entityToAuditEntry);
    }

    public static void addTestingTemplateRunLinkToAuditEntry(AuditEntry auditEntry, TestingTemplateRun testingTemplateRun) {
        addTestingTemplateRunLinkToAuditEntry(auditEntry, testingTemplateRun.getId(), testingTemplateRun.getEntityTitle());
    }

    public static void addTestingTemplateRunLinkToAuditEntry(AuditEntry auditEntry, String testingTemplateRunId, String testingTemplateRunTitle) {
        EntityToAuditEntryLink entityToAuditEntryLinkTestCase = new EntityToAuditEntryLink();
        entityToAuditEntryLinkTestCase.setEntityType(EntityType.TESTING_TEMPLATE_RUN);
        entityToAuditEntryLinkTestCase.setEntityId(testingTemplateRunId);
        entityToAuditEntryLinkTestCase.setEntityTitle(testingTemplateRunTitle);
        entityToAuditEntryLinkTestCase.setAuditEntryId(auditEntry.getId());
        auditEntry.getEntityToAuditEntryLinks().add(entityToAuditEntryLinkTestCase);
    }

    /**
     * Nothing supplies a title here, so every attachment link gets the fixed title "Attachment".
     */
    public static void addAlertAttachmentLinkToAuditEntry(AuditEntry auditEntry, String attachmentId) {
        EntityToAuditEntryLink entityToAuditEntryLinkTestCase = new EntityToAuditEntryLink();
        entityToAuditEntryLinkTestCase.setEntityType(EntityType.ALERT_ATTACHMENT);
        entityToAuditEntryLinkTestCase.setEntityId(attachmentId);
        entityToAuditEntryLinkTestCase.setEntityTitle("Attachment");
        entityToAuditEntryLinkTestCase.setAuditEntryId(auditEntry.getId());
        auditEntry.getEntityToAuditEntryLinks().add(entityToAuditEntryLinkTestCase);
    }

    /**
     * The ticket's name serves as the link title.
     */
    public static void addTicketLinkToAuditEntry(AuditEntry auditEntry, Ticket ticket) {
        EntityToAuditEntryLink entityToAuditEntryLinkTestObject = new EntityToAuditEntryLink();
        entityToAuditEntryLinkTestObject.setEntityType(EntityType.TICKET);
        entityToAuditEntryLinkTestObject.setEntityId(ticket.getId());
        entityToAuditEntryLinkTestObject.setEntityTitle(ticket.getName());
        entityToAuditEntryLinkTestObject.setAuditEntryId(auditEntry.getId());
        auditEntry.getEntityToAuditEntryLinks().add(entityToAuditEntryLinkTestObject);
    }

    /**
     * The technical transport id, not a name, is used as the link title.
     */
    public static void addTransportLinkToAuditEntry(AuditEntry auditEntry, Transport transport) {
        EntityToAuditEntryLink entityToAuditEntryLinkTestObject = new EntityToAuditEntryLink();
        entityToAuditEntryLinkTestObject.setEntityType(EntityType.TRANSPORT);
        entityToAuditEntryLinkTestObject.setEntityId(transport.getId());
        entityToAuditEntryLinkTestObject.setEntityTitle(transport.getTechnicalTransportId());
        entityToAuditEntryLinkTestObject.setAuditEntryId(auditEntry.getId());
        auditEntry.getEntityToAuditEntryLinks().add(entityToAuditEntryLinkTestObject);
    }

    /**
     * REQUIRES_NEW suspends any caller transaction, so when called through the Spring proxy this
     * entry and its link commit or roll back on their own. Only the one link built from the
     * arguments is inserted; links already in the entry's list are not stored here.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void saveWithLinkToEntity(AuditEntry auditEntry, String entityId, EntityType entityType, String entityTitle) {
        // The insert runs first because the next line builds the link from auditEntry.getId().
        auditEntryMapper.insert(auditEntry);
        EntityToAuditEntryLink entityToAuditEntryLink = new EntityToAuditEntryLink(entityId, auditEntry.getId(), entityType, entityTitle);
        auditEntryMapper.insertEntityToAuditEntryLink(entityToAuditEntryLink);
    }

    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void saveWithBatchMode(AuditEntry auditEntry) {
        // The entry insert is flushed before the links read auditEntry.getId(), so the links are
        // sent after their entry and carry the id the entry holds after that flush.
        batchAuditEntryMapper.insert(auditEntry);
        batchAuditEntryMapper.flush();
        // A null or empty link list skips both the loop and the second flush.
        if (!CollectionUtils.isEmpty(auditEntry.getEntityToAuditEntryLinks())) {
            for (EntityToAuditEntryLink entityToAuditEntryLink : auditEntry.getEntityToAuditEntryLinks()) {
                entityToAuditEntryLink.setAuditEntryId(auditEntry.getId());
                batchAuditEntryMapper.insertEntityToAuditEntryLink(entityToAuditEntryLink);
            }
            // One flush sends all links of this entry together.
            batchAuditEntryMapper.flush();
        }
    }

    /**
     * When called through the proxy, the entry and each of its links are inserted in a new
     * transaction, so a failing link insert also rolls back the entry.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void save(AuditEntry auditEntry) {
        auditEntryMapper.insert(auditEntry);
        // Each link is given the id the insert assigned to the entry before the link is inserted.
        if (!CollectionUtils.isEmpty(auditEntry.getEntityToAuditEntryLinks())) {
            for (EntityToAuditEntryLink entityToAuditEntryLink : auditEntry.getEntityToAuditEntryLinks()) {
                entityToAuditEntryLink.setAuditEntryId(auditEntry.getId());
                auditEntryMapper.insertEntityToAuditEntryLink(entityToAuditEntryLink);
            }
        }
    }

    /**
     * Inserts every entry, flushes once, then inserts all collected links and flushes again, so
     * each link is sent after all the entries. Unlike save, this method does not set the links'
     * auditEntryId, so they keep whatever value they already carry. An empty collection leads to
     * two flushes with nothing queued.
     */
    @Transactional
    public void saveInTheSameTransactionWithBatchMode(Collection<AuditEntry> auditEntries) {
        List<EntityToAuditEntryLink> auditEntryLinksToInsert = new ArrayList<>();
        auditEntries.forEach(auditEntry -> {
            batchAuditEntryMapper.insert(auditEntry);
            if (!CollectionUtils.isEmpty(auditEntry.getEntityToAuditEntryLinks())) {
                auditEntryLinksToInsert.addAll(auditEntry.getEntityToAuditEntryLinks());
            }
        });
        batchAuditEntryMapper.flush();
        auditEntryLinksToInsert.forEach(batchAuditEntryMapper::insertEntityToAuditEntryLink);
        batchAuditEntryMapper.flush();
    }

    @Transactional
    public void saveInTheSameTransaction(AuditEntry auditEntry) {
        // save is called on this object, not through the Spring proxy, so under proxy-based
        // transactions its REQUIRES_NEW is not applied and the inserts run in the transaction this
        // method opens or joins.
        save(auditEntry);
    }

    @Transactional
    public void saveInTheSameTransactionWithBatchMode(AuditEntry auditEntry) {
        // This is the same kind of self-call: saveWithBatchMode's own transaction setting is
        // bypassed, and the batch inserts run in this method's transaction.
        saveWithBatchMode(auditEntry);
    }

    /**
     * Mutates each criteria object in place before a single mapper query, so callers see the
     * filled-in and rounded bounds afterwards. All criteria in the list go to searchByCriterias
     * together.
     */
    public List<AuditEntry> searchAuditEntries(List<AuditEntrySearchCriteria> auditEntrySearchCriteriaList, List<Role> userRoles) {
        log.debug("#searchAuditEntries(List<AuditEntrySearchCriteria> auditEntrySearchCriteriaList, List<Role> userRoles): {}, {}", auditEntrySearchCriteriaList, userRoles);
        // The event types the given roles may see are computed once and applied to every criteria
        // object below.
        Set<EventType> availableEventTypes = EventType.getAvailableEventTypesByUserRoles(userRoles);
        Date currentDate = new Date();
        // One Calendar is reused for every criteria object, and each use sets its time first, so
        // no value carries over between iterations.
        Calendar calendar = Calendar.getInstance();
        for (AuditEntrySearchCriteria auditEntrySearchCriteria : auditEntrySearchCriteriaList) {
            // When empty ranges are not allowed, missing bounds are filled to form a seven-day
            // window. With only a left bound, the right bound becomes now; with only a right
            // bound, the left bound becomes seven days before it; with neither, the range is the
            // last seven days up to now. If both bounds are present, they are left as they are.
            if (!auditEntrySearchCriteria.isAllowEmptyDateRangeFilter()) {
                if (auditEntrySearchCriteria.getCreationDateLeftBoundDate() != null && auditEntrySearchCriteria.getCreationDateRightBoundDate() == null) {
                    auditEntrySearchCriteria.setCreationDateRightBoundDate(currentDate);
                } else if (auditEntrySearchCriteria.getCreationDateLeftBoundDate() == null && auditEntrySearchCriteria.getCreationDateRightBoundDate() != null) {
                    // Example: a right bound at 15:30 on day D gives a left bound of 15:30 on day
                    // D-7, which the truncation below moves to 00:00 on day D-7.
                    calendar.setTime(auditEntrySearchCriteria.getCreationDateRightBoundDate());
                    calendar.add(Calendar.DATE, -7);
                    auditEntrySearchCriteria.setCreationDateLeftBoundDate(calendar.getTime());
                } else if (auditEntrySearchCriteria.getCreationDateLeftBoundDate() == null && auditEntrySearchCriteria.getCreationDateRightBoundDate() == null) {
                    auditEntrySearchCriteria.setCreationDateRightBoundDate(currentDate);
                    calendar.setTime(currentDate);
                    calendar.add(Calendar.DATE, -7);
                    auditEntrySearchCriteria.setCreationDateLeftBoundDate(calendar.getTime());
                }
            }
            // Rounding widens the range to whole days. The left bound drops to the start of its
            // day, and DateUtils.ceiling raises the right bound to the next day boundary, so 15:30
            // on day D becomes 00:00 on day D+1. A bound can still be null here only when empty
            // ranges are allowed, and null bounds are left null.
            if (auditEntrySearchCriteria.getCreationDateLeftBoundDate() != null) {
                auditEntrySearchCriteria.setCreationDateLeftBoundDate(DateUtils.truncate(auditEntrySearchCriteria.getCreationDateLeftBoundDate(), Calendar.DATE));
            }
            if (auditEntrySearchCriteria.getCreationDateRightBoundDate() != null) {
                auditEntrySearchCriteria.setCreationDateRightBoundDate(DateUtils.ceiling(auditEntrySearchCriteria.getCreationDateRightBoundDate(), Calendar.DATE));
            }
            // Event types the roles do not allow are dropped from the criteria's map, while a null
            // map is left alone.
            if (auditEntrySearchCriteria.getEventTypeAndNames() != null) {
                // The key set is copied first because SetUtils.difference returns a view. Removing
                // entries from the map while iterating a view over its own key set could fail.
                Set<EventType> notAvailableEventTypes = SetUtils.difference(new HashSet<>(auditEntrySearchCriteria.getEventTypeAndNames().keySet()), availableEventTypes);
                for (EventType notAvailableEventType : notAvailableEventTypes) {
                    auditEntrySearchCriteria.getEventTypeAndNames().remove(notAvailableEventType);
                }
            }
        }
        log.debug("auditEntrySearchCriteriaList = {}", auditEntrySearchCriteriaList);
        return auditEntryMapper.searchByCriterias(auditEntrySearchCriteriaList);
    }

    /**
     * Passes the date, level and organization straight to the mapper and returns the count it
     * reports.
     */
    @Transactional
    public int deleteByDateAndEventLevel(Date date, EventLevel eventLevel, String organizationId) {
        return auditEntryMapper.deleteByDateAndEventLevel(date, eventLevel, organizationId);
    }
}
