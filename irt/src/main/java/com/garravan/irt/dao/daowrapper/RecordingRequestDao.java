/*
 * Reads, inserts, updates and deletes recording requests, each call getting its mapper from
 * getMapperWithCurrentContext, with the batchMode flag where one is given. Methods taking id lists
 * hand the list and a mapper method reference to inherited helpers. The criteria search counts the
 * entries of its four id lists, copies the criteria once, and chooses one list to pass to
 * performPartialOperation. Its callback writes each sub-list into that copy and appends the
 * sub-query's results to a single list.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.dto.criteria.RecordingRequestSearchCriteria;
import com.garravan.irt.common.model.RecordingRequest;
import com.garravan.irt.dao.RecordingRequestMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class RecordingRequestDao extends AbstractDao<RecordingRequestMapper> {

    public RecordingRequestDao(
        RecordingRequestMapper mapper,
        @Qualifier("batchRecordingRequestMapper") RecordingRequestMapper batchMapper,
        SqlSessionFactory sqlSessionFactory
    ) {
        super(mapper, batchMapper, sqlSessionFactory);
    }


    public RecordingRequest getById(String id, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getById(id);
    }

    public RecordingRequest getByIdAndOrganizationId(String id, String organizationId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getByIdAndOrganizationId(id, organizationId);
    }

    public List<String> selectRecordingRequestIdsByAgentObjectIds(List<String> agentObjectIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnList(
            agentObjectIds,
            getMapperWithCurrentContext(batchMode)::selectRecordingRequestIdsByAgentObjectIds
        );
    }

    /**
     * Unlike most public methods here, this takes no batchMode and uses the no-argument
     * getMapperWithCurrentContext.
     */
    public List<String> selectStartedRecordingRequestIdsWithTestRunIdIsNullByAgentId(String agentId) {
        return getMapperWithCurrentContext().selectStartedRecordingRequestIdsWithTestRunIdIsNullByAgentId(agentId);
    }

    public int update(RecordingRequest recordingRequest, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).update(recordingRequest);
    }


    public int deleteByIds(List<String> ids, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(ids, getMapperWithCurrentContext(batchMode)::deleteByIds);
    }


    /**
     * Only one id list is split per search: the first of integration object ids, testing template
     * ids and test run ids whose size exceeds MAX_NUMBER_OF_PARAMS, or else the recording request
     * ids. Every other list is sent whole in each sub-query. Example: 3 integration object ids, 2
     * test run ids and 1 recording request id give a total of 6. If none of the first three lists
     * exceeds the limit, the recording request ids are the list handed over.
     */
    public List<RecordingRequest> searchByCriteria(RecordingRequestSearchCriteria searchCriteria, boolean batchMode) {
        int numberOfElementsInAllLists = getNumberOfElementsInAllLists(searchCriteria);
        List<RecordingRequest> recordingRequests = new ArrayList<>();

        // Setters in each branch act only on this copy, which is reused across every callback of
        // the chosen branch.
        RecordingRequestSearchCriteria partialRecordingRequestSearchCriteria =
            RecordingRequestSearchCriteria.copyRecordingRequestSearchCriteria(searchCriteria);

        // The checks run in this order, so when integration object ids and test run ids both
        // exceed the limit, only integration object ids are split and all test run ids go into
        // every sub-query.
        if (CollectionUtils.size(searchCriteria.getIntegrationObjectIds()) > MAX_NUMBER_OF_PARAMS) {
            performPartialOperation(numberOfElementsInAllLists, searchCriteria.getIntegrationObjectIds(), subList -> {
                partialRecordingRequestSearchCriteria.setIntegrationObjectIds(subList);
                recordingRequests.addAll(getMapperWithCurrentContext(batchMode).searchByCriteria(partialRecordingRequestSearchCriteria));
            });
        } else if (CollectionUtils.size(searchCriteria.getTestingTemplateIds()) > MAX_NUMBER_OF_PARAMS) {
            performPartialOperation(numberOfElementsInAllLists, searchCriteria.getTestingTemplateIds(), subList -> {
                partialRecordingRequestSearchCriteria.setTestingTemplateIds(subList);
                recordingRequests.addAll(getMapperWithCurrentContext(batchMode).searchByCriteria(partialRecordingRequestSearchCriteria));
            });
        } else if (CollectionUtils.size(searchCriteria.getTestRunIds()) > MAX_NUMBER_OF_PARAMS) {
            performPartialOperation(numberOfElementsInAllLists, searchCriteria.getTestRunIds(), subList -> {
                partialRecordingRequestSearchCriteria.setTestRunIds(subList);
                recordingRequests.addAll(getMapperWithCurrentContext(batchMode).searchByCriteria(partialRecordingRequestSearchCriteria));
            });
        } else {
            performPartialOperation(numberOfElementsInAllLists, searchCriteria.getRecordingRequestIds(), subList -> {
                partialRecordingRequestSearchCriteria.setRecordingRequestIds(subList);
                recordingRequests.addAll(getMapperWithCurrentContext(batchMode).searchByCriteria(partialRecordingRequestSearchCriteria));
            });
        }

        return recordingRequests;
    }

    public int insert(RecordingRequest recordingRequest, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).insert(recordingRequest);
    }

    /**
     * Sums the four list sizes, with a null list counting as zero through CollectionUtils.size.
     * This total, not the size of the list being split, is what performPartialOperation receives.
     */
    private int getNumberOfElementsInAllLists(RecordingRequestSearchCriteria recordingRequestSearchCriteria) {
        int numberOfElementsInAllLists = 0;
        numberOfElementsInAllLists += CollectionUtils.size(recordingRequestSearchCriteria.getIntegrationObjectIds());
        numberOfElementsInAllLists += CollectionUtils.size(recordingRequestSearchCriteria.getTestingTemplateIds());
        numberOfElementsInAllLists += CollectionUtils.size(recordingRequestSearchCriteria.getTestRunIds());
        numberOfElementsInAllLists += CollectionUtils.size(recordingRequestSearchCriteria.getRecordingRequestIds());
        return numberOfElementsInAllLists;
    }
}
