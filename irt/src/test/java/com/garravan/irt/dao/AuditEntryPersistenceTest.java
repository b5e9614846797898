/*
 * Checks audit persistence against the database: batch saving of entries with their entity links,
 * and deleting entries by date and event level within one organization. Entries are built with
 * AuditService's static factories, saved through AuditService or directly through AuditEntryDao,
 * then read back with searchByCriterias or by counting rows of entity_to_audit_entry_link.
 */
package com.garravan.irt.dao;

import static org.assertj.core.api.Assertions.assertThat;

import com.garravan.irt.audit.AuditService;
import com.garravan.irt.common.dto.criteria.AuditEntrySearchCriteria;
import com.garravan.irt.common.model.audit.AuditEntry;
import com.garravan.irt.common.model.audit.EntityToAuditEntryLink;
import com.garravan.irt.common.model.enumeration.EntityType;
import com.garravan.irt.common.model.enumeration.EventLevel;
import com.garravan.irt.common.model.enumeration.EventName;
import com.garravan.irt.dao.daowrapper.AuditEntryDao;

import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.commons.lang3.time.DateUtils;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

class AuditEntryPersistenceTest extends DaoTestBase {

    @Autowired
    private AuditService auditService;
    @Autowired
    private AuditEntryDao auditEntryDao;
    @Autowired
    private DataSource dataSource;

    @Test
    void batchSaveFlushesEntriesAndTheirEntityLinksSoTheEntityFindsThem() {
        AuditEntry created = AuditService.objectLifecycleAuditEntry("alice", EventName.CREATED, "Test case created", ORGANIZATION);
        AuditService.addTestCaseLinkToAuditEntry(created, "tc-1", "Test case 1");
        AuditEntry changed = AuditService.objectLifecycleAuditEntry("bob", EventName.CHANGED, "Test case changed", ORGANIZATION);
        AuditService.addTestCaseLinkToAuditEntry(changed, "tc-2", "Test case 2");

        // Both entries go through one batch save; the id check below relies on the ids being set
        // on these entry objects afterwards.
        auditService.saveInTheSameTransactionWithBatchMode(List.of(created, changed));

        // Each entry links to a different test case, so a search by tc-1 finding only the first
        // shows each link was stored against its own entry.
        AuditEntrySearchCriteria byTestCase = AuditEntrySearchCriteria.builder(ORGANIZATION)
            .entityTypes(Set.of(EntityType.TEST_CASE)).entityIds(Set.of("tc-1")).build();
        List<AuditEntry> found = auditEntryDao.searchByCriterias(List.of(byTestCase), true);
        assertThat(found).extracting(AuditEntry::getId).containsExactly(created.getId());
        // The entry comes back with its links filled in, which this assertion reads.
        assertThat(found.get(0).getEntityToAuditEntryLinks()).extracting(EntityToAuditEntryLink::getEntityTitle)
            .containsExactly("Test case 1");
    }

    @Test
    void cleanerRemovesOlderEntriesOfOneLevelInOneOrganizationWithTheirLinks() {
        Date now = new Date();
        // Worked bound: entries 31 days old are older than the 30-day bound and 29 days old are
        // newer. Only oldTrace is old, TRACE and in ORGANIZATION at once: oldError has another
        // level and otherOrganization another organization, so exactly 1 entry is deleted.
        Date bound = DateUtils.addDays(now, -30);
        AuditEntry oldTrace = saveWithLink(ORGANIZATION, EventLevel.TRACE, DateUtils.addDays(now, -31));
        AuditEntry newTrace = saveWithLink(ORGANIZATION, EventLevel.TRACE, DateUtils.addDays(now, -29));
        AuditEntry oldError = saveWithLink(ORGANIZATION, EventLevel.ERROR, DateUtils.addDays(now, -31));
        AuditEntry otherOrganization = saveWithLink(OTHER_ORGANIZATION, EventLevel.TRACE, DateUtils.addDays(now, -31));

        assertThat(auditService.deleteByDateAndEventLevel(bound, EventLevel.TRACE, ORGANIZATION)).isEqualTo(1);

        // Every entry links to agent-1, so a search by that agent lists all remaining entries of
        // an organization.
        assertThat(idsOfEntriesLinkedTo(ORGANIZATION)).containsExactlyInAnyOrder(newTrace.getId(), oldError.getId());
        assertThat(idsOfEntriesLinkedTo(OTHER_ORGANIZATION)).containsExactly(otherOrganization.getId());
        // The link is counted straight in the table, because a search cannot reach it once its
        // entry is gone.
        assertThat(linkCount(oldTrace.getId())).isZero();
    }

    private AuditEntry saveWithLink(String organizationId, EventLevel level, Date creationDate) {
        // This factory call takes no message; level and creation date are set afterwards, so the
        // deletion filters have values to match.
        AuditEntry entry = AuditService.objectLifecycleAuditEntry("alice", EventName.DELETED, organizationId);
        entry.setEventLevel(level);
        entry.setCreationDate(creationDate);
        auditEntryDao.insert(entry);
        EntityToAuditEntryLink link = new EntityToAuditEntryLink();
        link.setAuditEntryId(entry.getId());
        link.setEntityType(EntityType.AGENT);
        link.setEntityId("agent-1");
        auditEntryDao.insertEntityToAuditEntryLink(link, false);
        return entry;
    }

    private List<String> idsOfEntriesLinkedTo(String organizationId) {
        AuditEntrySearchCriteria byAgent = AuditEntrySearchCriteria.builder(organizationId)
            .entityTypes(Set.of(EntityType.AGENT)).entityIds(Set.of("agent-1")).build();
        return auditEntryDao.searchByCriterias(List.of(byAgent), false).stream().map(AuditEntry::getId).toList();
    }

    private int linkCount(String auditEntryId) {
        return new JdbcTemplate(dataSource).queryForObject(
            "SELECT COUNT(*) FROM entity_to_audit_entry_link WHERE audit_entry_id = ?", Integer.class, auditEntryId);
    }
}
