/*
 * Spring DAO that passes run-step operations of monitored messages to
 * CpiMonitoredMessageRunStepMapper, with each method's batchMode flag handed to the inherited
 * getMapperWithCurrentContext. Methods taking a list of ids go through the inherited
 * applyMethodWithStringCollectionArgument helpers. These pass sublists to a lambda and return a
 * combined list or int. Methods with single values forward directly.
 */
package com.garravan.irt.monitoring.dao.daowrapper;

import com.garravan.irt.common.model.monitoring.CpiMonitoredMessageRunStep;
import com.garravan.irt.common.model.monitoring.CpiMonitoredMessageRunStepPayload;
import com.garravan.irt.dao.daowrapper.AbstractDao;
import com.garravan.irt.monitoring.dao.CpiMonitoredMessageRunStepMapper;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Wraps the mapper of the run steps of monitored Cloud Integration messages; id lists are split
 * into chunks the database accepts.
 */
@Component
public class CpiMonitoredMessageRunStepDao extends AbstractDao<CpiMonitoredMessageRunStepMapper> {

    /**
     * Takes the default mapper and the one qualified as batchCpiMonitoredMessageRunStepMapper and
     * gives both, with the session factory, to AbstractDao.
     */
    public CpiMonitoredMessageRunStepDao(CpiMonitoredMessageRunStepMapper cpiMonitoredMessageRunStepMapper,
        @Qualifier("batchCpiMonitoredMessageRunStepMapper") CpiMonitoredMessageRunStepMapper batchCpiMonitoredMessageRunStepMapper,
        SqlSessionFactory sqlSessionFactory) {
        super(cpiMonitoredMessageRunStepMapper, batchCpiMonitoredMessageRunStepMapper, sqlSessionFactory);
    }

    public void insert(CpiMonitoredMessageRunStep cpiMonitoredMessageRunStep, boolean batchMode) {
        getMapperWithCurrentContext(batchMode).insert(cpiMonitoredMessageRunStep);
    }

    public List<CpiMonitoredMessageRunStep> selectByMonitoredMessageIdAndOrganizationId(String monitoredMessageId, String organizationId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).selectByMonitoredMessageIdAndOrganizationId(monitoredMessageId, organizationId);
    }

    public void addLinkToPayload(CpiMonitoredMessageRunStepPayload cpiMonitoredMessageRunStepPayload, boolean batchMode) {
        getMapperWithCurrentContext(batchMode).addLinkToPayload(cpiMonitoredMessageRunStepPayload);
    }

    public List<CpiMonitoredMessageRunStepPayload> selectCpiMonitoredMessageRunStepPayloads(List<String> cpiMonitoredMessageRunStepIds, boolean batchMode) {
        // The lambda fetches the mapper inside its body, so getMapperWithCurrentContext is called
        // again for each sublist.
        return applyMethodWithStringCollectionArgumentAndThatReturnList(
            cpiMonitoredMessageRunStepIds,
            idsSublist -> getMapperWithCurrentContext(batchMode).selectCpiMonitoredMessageRunStepPayloads(idsSublist)
        );
    }

    public int deleteByIntegrationObjectMonitorIds(List<String> integrationObjectMonitorIds, boolean batchMode) {
        // The int from the helper is returned as is. For each sublist, the mapper's int is the
        // number of rows that delete affected, as MyBatis reports for delete statements.
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(
            integrationObjectMonitorIds,
            idsSublist -> getMapperWithCurrentContext(batchMode).deleteByIntegrationObjectMonitorIds(idsSublist)
        );
    }

    /**
     * Takes one monitor id and a date, so no chunking applies.
     */
    public int deleteOldByIntegrationObjectMonitorId(String integrationObjectMonitorId, Date rightBoundDate, String organizationId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).deleteOldByIntegrationObjectMonitorId(integrationObjectMonitorId, rightBoundDate, organizationId);
    }

    public int deleteByIntegrationObjectIds(List<String> integrationObjectIds, boolean batchMode) {
        // Chunked the same way as the monitor-id delete above, over integration object ids.
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(
            integrationObjectIds,
            idsSublist -> getMapperWithCurrentContext(batchMode).deleteByIntegrationObjectIds(idsSublist)
        );
    }
}
