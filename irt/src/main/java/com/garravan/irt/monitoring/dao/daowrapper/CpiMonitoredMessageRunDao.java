/*
 * Offers only insert for Cloud Integration message runs, handing the object to the mapper that
 * getMapperWithCurrentContext picks for batchMode. The constructor takes the @Primary
 * CpiMonitoredMessageRunMapper by type and the batch one by the name
 * batchCpiMonitoredMessageRunMapper, and passes both, with the session factory, to AbstractDao.
 */
package com.garravan.irt.monitoring.dao.daowrapper;

import com.garravan.irt.common.model.monitoring.CpiMonitoredMessageRun;
import com.garravan.irt.dao.daowrapper.AbstractDao;
import com.garravan.irt.monitoring.dao.CpiMonitoredMessageRunMapper;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Wraps the mapper of the processing runs of monitored Cloud Integration messages.
 */
@Component
public class CpiMonitoredMessageRunDao extends AbstractDao<CpiMonitoredMessageRunMapper> {

    public CpiMonitoredMessageRunDao(CpiMonitoredMessageRunMapper cpiMonitoredMessageRunMapper,
        @Qualifier("batchCpiMonitoredMessageRunMapper") CpiMonitoredMessageRunMapper batchCpiMonitoredMessageRunMapper,
        SqlSessionFactory sqlSessionFactory) {
        super(cpiMonitoredMessageRunMapper, batchCpiMonitoredMessageRunMapper, sqlSessionFactory);
    }

    public void insert(CpiMonitoredMessageRun cpiMonitoredMessageRun, boolean batchMode) {
        // The method returns nothing, so a caller cannot see whether a row was written.
        getMapperWithCurrentContext(batchMode).insert(cpiMonitoredMessageRun);
    }
}
