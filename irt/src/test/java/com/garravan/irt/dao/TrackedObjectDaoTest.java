/*
 * Integration tests of TrackedObjectDao on the fresh database. A fixture of nine rows is spread
 * over two agents and two organizations, with one superseded version and one deleted row. The
 * tests check paging, ordering, counting, name and changed-by filtering, and organization-scoped
 * reads after an insert.
 */
package com.garravan.irt.dao;

import static org.assertj.core.api.Assertions.assertThat;

import com.garravan.irt.common.dto.criteria.TrackedObjectPagePaginationSearchCriteria;
import com.garravan.irt.common.dto.filter.SortEntity;
import com.garravan.irt.common.dto.filter.TrackedObjectFilter;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** The tracked-object page search of the change-tracking views (TrackedObjectsService.getLastObjects). */
class TrackedObjectDaoTest extends DaoTestBase {

    private static final String AGENT = "agent-1";

    @Autowired
    private TrackedObjectDao trackedObjectDao;

    /**
     * Under criteria() only four rows qualify: alpha (new version), alpine, alpaca and beta.
     * oldAlpha has a next version, gamma is deleted, alpha2 belongs to agent-2, and zeta and the
     * second alpha are in the other organization.
     */
    @BeforeEach
    void objects() {
        TrackedObject oldAlpha = insert(ORGANIZATION, AGENT, "alpha", "SAPUSER7");
        TrackedObject alpha = insert(ORGANIZATION, AGENT, "alpha", "SAPUSER7");
        // Pointing the old row at the new one is what makes the old row a non-last version, which
        // isLastObjects(true) then excludes.
        oldAlpha.setNextVersionId(alpha.getId());
        trackedObjectDao.update(oldAlpha);
        insert(ORGANIZATION, AGENT, "alpine", "carol.jones");
        insert(ORGANIZATION, AGENT, "alpaca", "dave");
        insert(ORGANIZATION, AGENT, "beta", "dave");
        TrackedObject gamma = insert(ORGANIZATION, AGENT, "gamma", "dave");
        gamma.setDeleted(true);
        trackedObjectDao.update(gamma);
        insert(ORGANIZATION, "agent-2", "alpha2", "carol");
        insert(OTHER_ORGANIZATION, AGENT, "zeta", "carol");
        insert(OTHER_ORGANIZATION, AGENT, "alpha", "SAPUSER7");
    }

    @Test
    void pageIsTheRequestedSliceOfLastUndeletedVersionsInTheRequestedOrder() {
        // Sorted by name descending, the four rows read beta, alpine, alpha, alpaca. Skipping two
        // and taking two leaves alpha and alpaca.
        TrackedObjectFilter filter = TrackedObjectFilter.builder(ORGANIZATION)
            .sortEntities(List.of(new SortEntity("NAME", SortEntity.SortDirection.DESC))).build();
        TrackedObjectPagePaginationSearchCriteria secondPage = criteria(filter).toBuilder()
            .countOfObjectsOnPage(2).countOfSkippedObjects(2).build();

        assertThat(trackedObjectDao.getObjectsOnPage(secondPage, false)).extracting(TrackedObject::getName)
            .containsExactly("alpha", "alpaca");
        // The count is taken over the whole filtered set and ignores the page size and skip, so it
        // is 4, not 2.
        assertThat(trackedObjectDao.getCountOfObjects(secondPage, false)).isEqualTo(4);
    }

    @Test
    void filterMatchesNamePartIgnoringCaseAndChangeByTextOrMappedSapUser() {
        // "ALP" matches alpha, alpine and alpaca regardless of case. "carol" matches alpine
        // through the text "carol.jones" and alpha through SAPUSER7, which maps to "Carol Smith".
        // alpaca, changed by dave, drops out.
        TrackedObjectFilter filter = TrackedObjectFilter.builder(ORGANIZATION).name("ALP").changeBy("carol").build();
        filter.initMappedSapUserNames(Map.of("SAPUSER7", "Carol Smith"));

        assertThat(trackedObjectDao.getObjectsOnPage(criteria(filter), false)).extracting(TrackedObject::getName)
            .containsExactlyInAnyOrder("alpha", "alpine");
    }

    @Test
    void insertWithoutIdGetsAGeneratedIdReadableOnlyInItsOrganization() {
        // The row is inserted without an id; the DAO writes the generated id back into the same
        // object.
        TrackedObject inserted = insert(ORGANIZATION, AGENT, "delta", "dave");

        assertThat(inserted.getId()).isNotBlank();
        assertThat(trackedObjectDao.getByIdAndOrganizationId(inserted.getId(), ORGANIZATION).getName()).isEqualTo("delta");
        assertThat(trackedObjectDao.getByIdAndOrganizationId(inserted.getId(), OTHER_ORGANIZATION)).isNull();
    }

    /** As TrackedObjectsService builds it for one agent's last, undeleted versions. */
    private TrackedObjectPagePaginationSearchCriteria criteria(TrackedObjectFilter filter) {
        // The filter is prepared in place before it goes into the criteria; each test builds a new
        // filter, so each filter passes through here once.
        filter.validateSortEntitiesColumnNames();
        filter.wrapParams();
        return TrackedObjectPagePaginationSearchCriteria.builder(ORGANIZATION)
            .agentIds(List.of(AGENT)).registryTypes(List.of(RegistryType.INTEGRATION_DIRECTORY))
            .isLastObjects(true).isDeleted(false).trackedObjectFilter(filter).build();
    }

    /**
     * No id is set, so each call exercises id generation.
     */
    private TrackedObject insert(String organizationId, String agentId, String name, String changeBy) {
        TrackedObject trackedObject = new TrackedObject();
        trackedObject.setOrganizationId(organizationId);
        trackedObject.setAgentId(agentId);
        // The group id joins the organization and the name, so the two "alpha" rows of
        // ORGANIZATION share a group as versions of one object, while the "alpha" in the other
        // organization gets a different group.
        trackedObject.setGroupId(organizationId + name);
        trackedObject.setRegistryType(RegistryType.INTEGRATION_DIRECTORY);
        trackedObject.setObjectType(TrackedObjectType.ICO);
        trackedObject.setName(name);
        trackedObject.setChangeBy(changeBy);
        trackedObjectDao.insert(trackedObject);
        return trackedObject;
    }
}
