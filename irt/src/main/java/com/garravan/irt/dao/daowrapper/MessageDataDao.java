/*
 * Wraps the message data mapper for update, select by ids and delete by ids. The list-based calls
 * go through base-class helpers that take the id list and a reference to the mapper method.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.model.MessageData;
import com.garravan.irt.dao.MessageDataMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class MessageDataDao extends AbstractDao<MessageDataMapper> {

    public MessageDataDao(
            MessageDataMapper messageMonitorFilterMapper,
            @Qualifier("batchMessageDataMapper") MessageDataMapper batchMessageDataMapper,
            SqlSessionFactory sqlSessionFactory
    ) {
        super(messageMonitorFilterMapper, batchMessageDataMapper, sqlSessionFactory);
    }

    /**
     * The id list and the mapper's selectByIds go to the list-returning helper, which passes the
     * ids to the mapper and returns the combined list.
     */
    public List<MessageData> selectByIds(List<String> messageIds, boolean isBatchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnList(
                messageIds,
                getMapperWithCurrentContext(isBatchMode)::selectByIds
        );
    }

    public int update(MessageData messageData, boolean isBatchMode) {
        return getMapperWithCurrentContext(isBatchMode).update(messageData);
    }

    public int deleteByIds(List<String> messageIds, boolean isBatchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(
                messageIds,
                getMapperWithCurrentContext(isBatchMode)::deleteByIds
        );
    }

}
