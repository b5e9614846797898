/*
 * Wraps the monitor filter mapper and offers a search that always runs through
 * performPartialOperation on the criteria's id list. Each partial result is added to one list. The
 * partial queries reuse a single criteria object whose ids are replaced before every call.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.dto.criteria.MessageMonitorFilterSearchCriteria;
import com.garravan.irt.common.model.MessageMonitorFilter;
import com.garravan.irt.dao.MessageMonitorFilterMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class MessageMonitorFilterDao extends AbstractDao<MessageMonitorFilterMapper> {

    public MessageMonitorFilterDao(
            MessageMonitorFilterMapper messageMonitorFilterMapper,
            @Qualifier("batchMessageMonitorFilterMapper") MessageMonitorFilterMapper batchMessageMonitorFilterMapper,
            SqlSessionFactory sqlSessionFactory
    ) {
        super(messageMonitorFilterMapper, batchMessageMonitorFilterMapper, sqlSessionFactory);
    }

    public List<MessageMonitorFilter> searchByCriteria(
            MessageMonitorFilterSearchCriteria messageMonitorFilterSearchCriteria,
            boolean isBatchMode
    ) {
        // Only the ids list is counted, so the total passed to performPartialOperation is its
        // size, or 0 when it is null.
        int numberOfElementsInAllLists = getNumberOfElementsInAllLists(messageMonitorFilterSearchCriteria);

        List<MessageMonitorFilter> messageMonitorFilters = new ArrayList<>();

        MessageMonitorFilterSearchCriteria partialMessageMonitorFilterSearchCriteria = MessageMonitorFilterSearchCriteria.copyMessageMonitorFilterSearchCriteria(messageMonitorFilterSearchCriteria);
        // No single-query shortcut exists here, unlike in message search: even a short id list
        // goes through performPartialOperation. Results accumulate in call order.
        performPartialOperation(
                numberOfElementsInAllLists,
                messageMonitorFilterSearchCriteria.getIds(),
                partialMonitorFilterIds -> {
                    partialMessageMonitorFilterSearchCriteria.setIds(partialMonitorFilterIds);
                    messageMonitorFilters.addAll(getMapperWithCurrentContext(isBatchMode).searchByCriteria(partialMessageMonitorFilterSearchCriteria));
                }
        );

        return messageMonitorFilters;
    }

    private int getNumberOfElementsInAllLists(MessageMonitorFilterSearchCriteria messageMonitorFilterSearchCriteria) {
        int numberOfElementsInAllLists = 0;

        numberOfElementsInAllLists += CollectionUtils.size(messageMonitorFilterSearchCriteria.getIds());

        return numberOfElementsInAllLists;
    }
}
