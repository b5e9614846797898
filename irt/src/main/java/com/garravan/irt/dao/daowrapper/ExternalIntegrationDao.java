/*
 * searches external integrations through a mapper that each call picks with its batchMode flag.
 * The criteria's id list is split into parts by the inherited performPartialOperation, which gets
 * the list together with a count from a private helper. Each part sets its ids on one shared copy
 * of the criteria before querying, and the rows of all parts are merged into a single list.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.dto.criteria.ExternalIntegrationSearchCriteria;
import com.garravan.irt.common.model.ExternalIntegration;
import com.garravan.irt.dao.ExternalIntegrationMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class ExternalIntegrationDao extends AbstractDao<ExternalIntegrationMapper> {

    /**
     * the default mapper and the one qualified as batchExternalIntegrationMapper are both passed
     * to AbstractDao along with the session factory.
     */
    public ExternalIntegrationDao(
        ExternalIntegrationMapper externalIntegrationMapper,
        @Qualifier("batchExternalIntegrationMapper") ExternalIntegrationMapper batchExternalIntegrationMapper,
        SqlSessionFactory sqlSessionFactory
    ) {
        super(externalIntegrationMapper, batchExternalIntegrationMapper, sqlSessionFactory);
    }

    public List<ExternalIntegration> searchByCriteria(
        ExternalIntegrationSearchCriteria externalIntegrationSearchCriteria,
        boolean batchMode
    ) {
        // the helper counts only the id list, so this is that list's size, or 0 when it is null.
        int numberOfElements = getNumberOfElementsInAllLists(externalIntegrationSearchCriteria);
        List<ExternalIntegration> externalIntegrations = new ArrayList<>();
        ExternalIntegrationSearchCriteria partialExternalIntegrationSearchCriteria =
            ExternalIntegrationSearchCriteria.copyExternalIntegrationSearchCriteria(
                externalIntegrationSearchCriteria
            );

        // the ids are queried part by part, each part through the same copy of the criteria
        performPartialOperation(
            numberOfElements,
            externalIntegrationSearchCriteria.getExternalIntegrationIds(),
            sublist -> {
                // replaces the previous part's ids, leaving the copy's other criteria as copied.
                partialExternalIntegrationSearchCriteria.setExternalIntegrationIds(sublist);

                // the mapper is resolved per part, so every query uses the same batchMode choice.
                externalIntegrations.addAll(this.getMapperWithCurrentContext(batchMode).searchByCriteria(
                    partialExternalIntegrationSearchCriteria
                ));
            }
        );
        return externalIntegrations;
    }

    /**
     * starts at 0 and adds CollectionUtils.size of the id list, which is 0 for null; e.g. 250 ids
     * give 250.
     */
    private int getNumberOfElementsInAllLists(ExternalIntegrationSearchCriteria externalIntegrationSearchCriteria) {
        int numberOfElementsInAllLists = 0;
        numberOfElementsInAllLists += CollectionUtils.size(externalIntegrationSearchCriteria.getExternalIntegrationIds());
        return numberOfElementsInAllLists;
    }
}
