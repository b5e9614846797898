/*
 * Reads and writes IntegrationObjectMonitor records through MyBatis mappers, as a Spring component
 * that hands a plain and a batch mapper to its base class. Each public method passes its batchMode
 * flag to getMapperWithCurrentContext and delegates to the mapper it returns. Searches pass the
 * criteria's id list to the base class's performPartialOperation, query once for each partial list
 * it supplies, and gather every result into one list.
 */
package com.garravan.irt.monitoring.dao.daowrapper;

import com.garravan.irt.common.model.monitoring.IntegrationObjectMonitor;
import com.garravan.irt.dao.daowrapper.AbstractDao;
import com.garravan.irt.monitoring.dao.IntegrationObjectMonitorMapper;
import com.garravan.irt.monitoring.dto.IntegrationObjectMonitorSearchCriteria;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class IntegrationObjectMonitorDao extends AbstractDao<IntegrationObjectMonitorMapper> {

    /**
     * Both mappers and the session factory go to AbstractDao, and the qualifier picks the bean
     * named batchIntegrationObjectMonitorMapper for the second mapper argument.
     */
    public IntegrationObjectMonitorDao(IntegrationObjectMonitorMapper mapper,
                                       @Qualifier("batchIntegrationObjectMonitorMapper") IntegrationObjectMonitorMapper batchMapper,
                                       SqlSessionFactory sqlSessionFactory) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    public IntegrationObjectMonitor getByIdAndOrganizationId(String id, String organizationId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getByIdAndOrganizationId(id, organizationId);
    }

    public List<IntegrationObjectMonitor> searchByCriteria(IntegrationObjectMonitorSearchCriteria integrationObjectMonitorSearchCriteria, boolean batchMode) {
        int numberOfElementsInAllLists = getNumberOfElementsInAllLists(integrationObjectMonitorSearchCriteria);
        List<IntegrationObjectMonitor> integrationObjectMonitors = new ArrayList<>();
        // Ids are set on the object returned here, not on the argument, and this same object is
        // reused for every partial list.
        IntegrationObjectMonitorSearchCriteria partialIntegrationObjectMonitorSearchCriteria = IntegrationObjectMonitorSearchCriteria.copyIntegrationObjectMonitorSearchCriteria(integrationObjectMonitorSearchCriteria);
        performPartialOperation(
                numberOfElementsInAllLists,
                integrationObjectMonitorSearchCriteria.getIds(),
                partialList -> {
                    partialIntegrationObjectMonitorSearchCriteria.setIds(partialList);
                    // Rows from each partial query are appended in call order, so the result
                    // concatenates them and keeps any duplicates.
                    integrationObjectMonitors.addAll(getMapperWithCurrentContext(batchMode).searchByCriteria(partialIntegrationObjectMonitorSearchCriteria));
                }
        );
        return integrationObjectMonitors;
    }

    public void insert(IntegrationObjectMonitor integrationObjectMonitor, boolean batchMode) {
        getMapperWithCurrentContext(batchMode).insert(integrationObjectMonitor);
    }

    public void update(IntegrationObjectMonitor integrationObjectMonitor, boolean batchMode) {
        getMapperWithCurrentContext(batchMode).update(integrationObjectMonitor);
    }

    public int deleteByIds(List<String> idList, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).deleteByIds(idList);
    }

    /**
     * Counts only the ids; CollectionUtils.size returns 0 for a null list, so criteria without ids
     * give 0, while ids [a, b, c] give 3.
     */
    private int getNumberOfElementsInAllLists(IntegrationObjectMonitorSearchCriteria searchCriteria) {
        int numberOfElementsInAllLists = 0;
        numberOfElementsInAllLists += CollectionUtils.size(searchCriteria.getIds());
        return numberOfElementsInAllLists;
    }
}
