/*
 * Loads and changes integration objects through a MyBatis mapper, and after a search adds
 * configuration entries and message counters to them. searchByCriteria first fetches the objects,
 * either as two concatenated queries with object data or as one query without it. It then
 * optionally fills test and recording configurations from ExternalConfigurationStoreEntryDao, and
 * it always attaches two inbound-message counts. Queries that take id or hash lists go through
 * performPartialOperation from AbstractDao, which calls back with sublists, and the results of all
 * calls are merged into one list or one total. Every public method passes its batchMode flag to
 * getMapperWithCurrentContext to obtain the mapper it calls.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.ExternalConfigurationStoreEntrySearchCriteria;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.ExternalConfigurationStoreEntry;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.enumeration.ExternalConfigurationStoreEntryType;
import com.garravan.irt.common.model.projection.Counter;
import com.garravan.irt.dao.IntegrationObjectMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.mutable.MutableInt;
import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class IntegrationObjectDao extends AbstractDao<IntegrationObjectMapper> {

    /**
     * Store-entry DAO that initTestConfiguration and initRecordingConfiguration use to load
     * configuration entries by id for one organization.
     */
    private final ExternalConfigurationStoreEntryDao externalConfigurationStoreEntryDao;

    /**
     * Both mappers and the session factory go to AbstractDao; the qualifier selects the bean named
     * batchIntegrationObjectMapper as the second mapper.
     */
    public IntegrationObjectDao(IntegrationObjectMapper mapper, @Qualifier("batchIntegrationObjectMapper") IntegrationObjectMapper batchMapper, SqlSessionFactory sqlSessionFactory, ExternalConfigurationStoreEntryDao externalConfigurationStoreEntryDao) {
        super(mapper, batchMapper, sqlSessionFactory);
        this.externalConfigurationStoreEntryDao = externalConfigurationStoreEntryDao;
    }

    /**
     * The order matters: configurations and counters are written into the objects loaded in the
     * first step, so they must run after it. With initObjectData set, the result is all pro
     * objects followed by all hcp objects from two separate queries, and addAll does not merge
     * duplicates. Counters are set whatever the flags say.
     */
    public List<IntegrationObject> searchByCriteria(IntegrationObjectSearchCriteria integrationObjectSearchCriteria, boolean batchMode) {
        List<IntegrationObject> integrationObjects = new ArrayList<>();
        if (integrationObjectSearchCriteria.isInitObjectData()) {
            integrationObjects.addAll(selectProObjectsByCriteria(integrationObjectSearchCriteria, batchMode));
            integrationObjects.addAll(selectHcpObjectsByCriteria(integrationObjectSearchCriteria, batchMode));
        } else {
            integrationObjects = selectWithoutObjectDataByCriteria(integrationObjectSearchCriteria, batchMode);
        }
        if (integrationObjectSearchCriteria.isInitTestConfiguration()) {
            // The organization id from the criteria scopes the configuration lookup.
            initTestConfiguration(
                integrationObjects,
                integrationObjectSearchCriteria.getOrganizationId(),
                batchMode
            );
        }
        if (integrationObjectSearchCriteria.isInitRecordingConfiguration()) {
            initRecordingConfiguration(
                integrationObjects,
                integrationObjectSearchCriteria.getOrganizationId(),
                batchMode
            );
        }
        setCountersForIntegrationObjects(integrationObjects, batchMode);
        return integrationObjects;
    }

    /**
     * Collects each object's test configuration id and searches the store for
     * INT_OBJECT_TEST_CONFIG entries in the organization with those ids. It then hands the objects
     * and the entries to IntegrationObject.fillTestConfiguration to join them. Because it is
     * public, it can also enrich a list loaded elsewhere.
     */
    public void initTestConfiguration(List<IntegrationObject> integrationObjects, String organizationId, boolean batchMode) {
        List<String> testConfigurationIds = Utils.getValuesList(integrationObjects, IntegrationObject::getTestConfigurationId);
        ExternalConfigurationStoreEntrySearchCriteria testConfigurationSearchCriteria = new ExternalConfigurationStoreEntrySearchCriteria(organizationId);
        testConfigurationSearchCriteria.setEntryType(ExternalConfigurationStoreEntryType.INT_OBJECT_TEST_CONFIG);
        testConfigurationSearchCriteria.setExternalConfigurationStoreEntryIds(testConfigurationIds);
        List<ExternalConfigurationStoreEntry> testConfigurationEntries = externalConfigurationStoreEntryDao.searchByCriteria(testConfigurationSearchCriteria, batchMode);
        IntegrationObject.fillTestConfiguration(integrationObjects, testConfigurationEntries);
    }

    /**
     * Works like initTestConfiguration, but uses recording configuration ids and entry type
     * INT_OBJECT_REC_CONFIG, and joins them through IntegrationObject.fillRecordingConfiguration.
     */
    public void initRecordingConfiguration(List<IntegrationObject> integrationObjects, String organizationId, boolean batchMode) {
        List<String> recordingConfigurationIds = Utils.getValuesList(integrationObjects, IntegrationObject::getRecordingConfigurationId);
        ExternalConfigurationStoreEntrySearchCriteria recordingConfigurationSearchCriteria = new ExternalConfigurationStoreEntrySearchCriteria(organizationId);
        recordingConfigurationSearchCriteria.setEntryType(ExternalConfigurationStoreEntryType.INT_OBJECT_REC_CONFIG);
        recordingConfigurationSearchCriteria.setExternalConfigurationStoreEntryIds(recordingConfigurationIds);
        List<ExternalConfigurationStoreEntry> recordingConfigurationEntries = externalConfigurationStoreEntryDao.searchByCriteria(recordingConfigurationSearchCriteria, batchMode);
        IntegrationObject.fillRecordingConfiguration(integrationObjects, recordingConfigurationEntries);
    }

    /**
     * Runs two counter queries over all object ids and writes each count into its object through
     * an id-to-object map, so no counter needs a scan of the list. An object with no returned
     * counter keeps whatever count it already held.
     */
    public void setCountersForIntegrationObjects(List<IntegrationObject> integrationObjects, boolean batchMode) {
        List<String> integrationObjectIds = Utils.getValuesList(integrationObjects, AbstractEntity::getId);
        Map<String, IntegrationObject> integrationObjectMap = Utils.buildIdToObjectMap(integrationObjects, AbstractEntity::getId);
        List<Counter> counters = selectTotalInboundMessagesCountForAgentTestCasesOfIntegrationObjects(integrationObjectIds, batchMode);
        for (Counter counter : counters) {
            // Each counter's entity id must belong to one of the passed objects; otherwise get
            // returns null and the setter call throws NullPointerException.
            integrationObjectMap.get(counter.getEntityId()).setAgentTestCasesInboundMessagesCount(counter.getCount());
        }
        // Reuses the variable for the second query; the first list has already been applied by
        // then.
        counters = selectTotalInboundMessagesCountForLinkedTestCasesOfIntegrationObjects(integrationObjectIds, batchMode);
        for (Counter counter : counters) {
            integrationObjectMap.get(counter.getEntityId()).setLinkedTestCasesInboundMessagesCount(counter.getCount());
        }
    }

    /**
     * Single-row lookup that passes both the id and the organization id to the mapper, with no
     * splitting.
     */
    public IntegrationObject selectIntegrationObjectByIdAndOrganizationId(String id, String organizationId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).selectIntegrationObjectByIdAndOrganizationId(id, organizationId);
    }

    /**
     * Both delete methods hand their whole list and a mapper method to
     * applyMethodWithStringCollectionArgumentAndThatReturnInt from AbstractDao and return its int
     * result.
     */
    public int deleteLinkToTestCaseByTestObjectIds(List<String> testCaseIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(
            testCaseIds,
            getMapperWithCurrentContext(batchMode)::deleteLinkToTestCaseByTestObjectIds
        );
    }

    public int deleteByIds(List<String> ids, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(
            ids,
            getMapperWithCurrentContext(batchMode)::deleteByIds
        );
    }

    /**
     * These five counter queries all go through selectCounters. The mapper is resolved once, when
     * the method reference is created, and that mapper is then used for every sublist.
     */
    public List<Counter> selectAgentTestCasesCountOfIntegrationObjects(List<String> ids, boolean batchMode) {
        return selectCounters(
            ids,
            getMapperWithCurrentContext(batchMode)::selectAgentTestCasesCountOfIntegrationObjects
        );
    }

    public List<Counter> selectLinkedTestCasesCountOfIntegrationObjects(List<String> ids, boolean batchMode) {
        return selectCounters(
            ids,
            getMapperWithCurrentContext(batchMode)::selectLinkedTestCasesCountOfIntegrationObjects
        );
    }

    public List<Counter> selectTotalInboundMessagesCountForAgentTestCasesOfIntegrationObjects(List<String> ids, boolean batchMode) {
        return selectCounters(
            ids,
            getMapperWithCurrentContext(batchMode)::selectTotalInboundMessagesCountForAgentTestCasesOfIntegrationObjects
        );
    }

    public List<Counter> selectTotalInboundMessagesCountForLinkedTestCasesOfIntegrationObjects(List<String> ids, boolean batchMode) {
        return selectCounters(
            ids,
            getMapperWithCurrentContext(batchMode)::selectTotalInboundMessagesCountForLinkedTestCasesOfIntegrationObjects
        );
    }

    public List<Counter> selectRecordingRequestCountOfIntegrationObjects(List<String> ids, boolean batchMode) {
        return selectCounters(
            ids,
            getMapperWithCurrentContext(batchMode)::selectRecordingRequestCountOfIntegrationObjects
        );
    }

    /**
     * These three queries differ only in the mapper statement they call; the splitting of long
     * lists happens in selectByCriteria.
     */
    public List<IntegrationObject> selectProObjectsByCriteria(IntegrationObjectSearchCriteria integrationObjectSearchCriteria, boolean batchMode) {
        return selectByCriteria(integrationObjectSearchCriteria, getMapperWithCurrentContext(batchMode)::selectProObjectsByCriteria);
    }

    public List<IntegrationObject> selectHcpObjectsByCriteria(IntegrationObjectSearchCriteria integrationObjectSearchCriteria, boolean batchMode) {
        return selectByCriteria(integrationObjectSearchCriteria, getMapperWithCurrentContext(batchMode)::selectHcpObjectsByCriteria);
    }

    public List<IntegrationObject> selectWithoutObjectDataByCriteria(IntegrationObjectSearchCriteria integrationObjectSearchCriteria, boolean batchMode) {
        return selectByCriteria(integrationObjectSearchCriteria, getMapperWithCurrentContext(batchMode)::selectWithoutObjectDataByCriteria);
    }

    /**
     * Wraps the arguments in one holder so the shared helper can replace the hash list for each
     * sublist. The lambda reads all three values back from the holder and calls
     * getMapperWithCurrentContext again for each sublist. The method returns the sum of the mapper
     * results over all sublists.
     */
    public int setDeletedFlagTrueAndUpdateLastSyncDateByAgentIdAndByHashes(String agentId, List<String> hashesOfExistedIntegrationObjects, Date newLastSyncDate, boolean batchMode) {
        SetDeletedFlagAndUpdateLastSyncDateByAgentIdAndByHashesMethodArgs parameters = new SetDeletedFlagAndUpdateLastSyncDateByAgentIdAndByHashesMethodArgs(agentId, hashesOfExistedIntegrationObjects, newLastSyncDate);
        return setDeletedFlagAndUpdateLastSyncDateByAgentIdAndByHashes(
            parameters,
            wrapperForParameters -> getMapperWithCurrentContext(batchMode).setDeletedFlagTrueAndUpdateLastSyncDateByAgentIdAndByHashes(
                wrapperForParameters.getAgentId(),
                wrapperForParameters.getHashesOfExistedIntegrationObjects(),
                wrapperForParameters.getNewLastSyncDate()
            )
        );
    }

    /**
     * Same as the method above, but calls the mapper statement that sets the flag to false.
     */
    public int setDeletedFlagFalseAndUpdateLastSyncDateByAgentIdAndByHashes(String agentId, List<String> hashesOfExistedIntegrationObjects, Date newLastSyncDate, boolean batchMode) {
        SetDeletedFlagAndUpdateLastSyncDateByAgentIdAndByHashesMethodArgs parameters = new SetDeletedFlagAndUpdateLastSyncDateByAgentIdAndByHashesMethodArgs(agentId, hashesOfExistedIntegrationObjects, newLastSyncDate);
        return setDeletedFlagAndUpdateLastSyncDateByAgentIdAndByHashes(
            parameters,
            wrapperForParameters -> getMapperWithCurrentContext(batchMode).setDeletedFlagFalseAndUpdateLastSyncDateByAgentIdAndByHashes(
                wrapperForParameters.getAgentId(),
                wrapperForParameters.getHashesOfExistedIntegrationObjects(),
                wrapperForParameters.getNewLastSyncDate()
            )
        );
    }

    /**
     * Insert and update each pass a single object to the mapper unchanged and return the mapper's
     * int result.
     */
    public int insert(IntegrationObject integrationObject, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).insert(integrationObject);
    }

    public int update(IntegrationObject integrationObject, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).update(integrationObject);
    }

    /**
     * CollectionUtils.size counts a null list as 0. The lambda appends each sublist's counters to
     * one list, so the result is the concatenation in sublist order; for example, sublists that
     * yield 2 and 3 counters give 5.
     */
    private List<Counter> selectCounters(List<String> ids, Function<List<String>, List<Counter>> function) {
        int numberOfIds = CollectionUtils.size(ids);
        List<Counter> counters = new ArrayList<>();
        performPartialOperation(numberOfIds, ids, sublist -> counters.addAll(function.apply(sublist)));
        return counters;
    }

    /**
     * One copy of the criteria is reused for every sublist: each call overwrites only the chosen
     * list, and the other lists stay as the copy holds them. Ids are checked first, then hashes,
     * and tracked object group ids are split by default. For example, 2,500 ids and 2,100 hashes
     * split only the ids. A list of exactly 2,000 ids is not above the limit, so the check moves
     * on to the hashes.
     */
    private List<IntegrationObject> selectByCriteria(IntegrationObjectSearchCriteria integrationObjectSearchCriteria, Function<IntegrationObjectSearchCriteria, List<IntegrationObject>> function) {
        // The count passed to performPartialOperation is the total over all three lists, not only
        // the list being split.
        int numberOfElementsInAllLists = getNumberOfElementsInAllLists(integrationObjectSearchCriteria);
        List<IntegrationObject> integrationObjects = new ArrayList<>();
        IntegrationObjectSearchCriteria partialIntegrationObjectSearchCriteria = IntegrationObjectSearchCriteria.copyIntegrationObjectSearchCriteria(integrationObjectSearchCriteria);
        // the list exceeding 2000 elements is split into parts, each queried with a copy of the criteria
        if (CollectionUtils.size(integrationObjectSearchCriteria.getIntegrationObjectIds()) > 2_000) {
            performPartialOperation(numberOfElementsInAllLists, integrationObjectSearchCriteria.getIntegrationObjectIds(), sublist -> {
                partialIntegrationObjectSearchCriteria.setIntegrationObjectIds(sublist);
                integrationObjects.addAll(function.apply(partialIntegrationObjectSearchCriteria));
            });
        } else if (CollectionUtils.size(integrationObjectSearchCriteria.getIntegrationObjectHashes()) > 2_000) {
            performPartialOperation(numberOfElementsInAllLists, integrationObjectSearchCriteria.getIntegrationObjectHashes(), sublist -> {
                partialIntegrationObjectSearchCriteria.setIntegrationObjectHashes(sublist);
                integrationObjects.addAll(function.apply(partialIntegrationObjectSearchCriteria));
            });
        } else {
            performPartialOperation(numberOfElementsInAllLists, integrationObjectSearchCriteria.getTrackedObjectGroupIds(), sublist -> {
                partialIntegrationObjectSearchCriteria.setTrackedObjectGroupIds(sublist);
                integrationObjects.addAll(function.apply(partialIntegrationObjectSearchCriteria));
            });
        }
        return integrationObjects;
    }

    /**
     * Sums the sizes of the hash, id and tracked object group id lists, counting a null list as 0;
     * for example, 3 hashes, a null id list and 2 group ids give 5.
     */
    private int getNumberOfElementsInAllLists(IntegrationObjectSearchCriteria integrationObjectSearchCriteria) {
        int numberOfElementsInAllLists = 0;
        numberOfElementsInAllLists += CollectionUtils.size(integrationObjectSearchCriteria.getIntegrationObjectHashes());
        numberOfElementsInAllLists += CollectionUtils.size(integrationObjectSearchCriteria.getIntegrationObjectIds());
        numberOfElementsInAllLists += CollectionUtils.size(integrationObjectSearchCriteria.getTrackedObjectGroupIds());
        return numberOfElementsInAllLists;
    }

    private int setDeletedFlagAndUpdateLastSyncDateByAgentIdAndByHashes(SetDeletedFlagAndUpdateLastSyncDateByAgentIdAndByHashesMethodArgs parameters, Function<SetDeletedFlagAndUpdateLastSyncDateByAgentIdAndByHashesMethodArgs, Integer> method) {
        // The original list is read before the loop because each sublist overwrites the holder's
        // hash field. After the call, the holder keeps the last sublist.
        List<String> hashesOfExistedIntegrationObjects = parameters.getHashesOfExistedIntegrationObjects();
        int numberOfParams = CollectionUtils.size(hashesOfExistedIntegrationObjects);
        // MutableInt lets the lambda add to a running total, which a plain local int can't do
        // because lambdas only capture effectively final variables. For example, sublists that
        // update 3 and 5 rows return 8.
        MutableInt countOfDeletedRowsWrapper = new MutableInt(0);
        performPartialOperation(numberOfParams, hashesOfExistedIntegrationObjects, sublist -> {
            parameters.setHashesOfExistedIntegrationObjects(sublist);
            countOfDeletedRowsWrapper.add(method.apply(parameters));
        });
        return countOfDeletedRowsWrapper.getValue();
    }

    /**
     * Mutable holder for the three arguments; after construction, only the hash list is changed,
     * by the helper above.
     */
    private static final class SetDeletedFlagAndUpdateLastSyncDateByAgentIdAndByHashesMethodArgs {

        private String agentId;
        private List<String> hashesOfExistedIntegrationObjects;
        private Date newLastSyncDate;

        public void setAgentId(final String agentId) {
            this.agentId = agentId;
        }

        public void setHashesOfExistedIntegrationObjects(final List<String> hashesOfExistedIntegrationObjects) {
            this.hashesOfExistedIntegrationObjects = hashesOfExistedIntegrationObjects;
        }

        public void setNewLastSyncDate(final Date newLastSyncDate) {
            this.newLastSyncDate = newLastSyncDate;
        }

        public String getAgentId() {
            return agentId;
        }

        public List<String> getHashesOfExistedIntegrationObjects() {
            return hashesOfExistedIntegrationObjects;
        }

        public Date getNewLastSyncDate() {
            return newLastSyncDate;
        }

        public SetDeletedFlagAndUpdateLastSyncDateByAgentIdAndByHashesMethodArgs(final String agentId, final List<String> hashesOfExistedIntegrationObjects, final Date newLastSyncDate) {
            this.agentId = agentId;
            this.hashesOfExistedIntegrationObjects = hashesOfExistedIntegrationObjects;
            this.newLastSyncDate = newLastSyncDate;
        }
    }
}
