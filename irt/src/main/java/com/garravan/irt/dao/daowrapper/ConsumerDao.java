/*
 * Searches consumers by criteria and updates them through a ConsumerMapper. Each call passes its
 * batchMode flag to the inherited getMapperWithCurrentContext.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.dto.criteria.ConsumerSearchCriteria;
import com.garravan.irt.common.model.supporttool.Consumer;
import com.garravan.irt.dao.ConsumerMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class ConsumerDao extends AbstractDao<ConsumerMapper> {

    private static final Logger log = LoggerFactory.getLogger(ConsumerDao.class);

    /**
     * The batch mapper is the bean qualified as batchConsumerMapper. Both mappers and the session
     * factory are handed to AbstractDao unchanged.
     */
    public ConsumerDao(
        ConsumerMapper mapper,
        @Qualifier(value = "batchConsumerMapper") ConsumerMapper batchConsumerMapper,
        SqlSessionFactory sqlSessionFactory
    ) {
        super(mapper, batchConsumerMapper, sqlSessionFactory);
    }

    public List<Consumer> searchByCriteria(ConsumerSearchCriteria consumerSearchCriteria, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).searchByCriteria(consumerSearchCriteria);
    }

    public int update(Consumer consumer, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).update(consumer);
    }
}
