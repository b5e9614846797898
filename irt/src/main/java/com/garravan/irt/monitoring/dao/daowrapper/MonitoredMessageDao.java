/*
 * Gives each MonitoredMessageMapper method a batchMode flag and forwards the call to the mapper
 * that getMapperWithCurrentContext returns for it. None of these methods takes an id list, so none
 * of them goes through the chunking helpers the other monitoring DAOs use. Filter and criteria
 * objects go to the mapper unchanged.
 */
package com.garravan.irt.monitoring.dao.daowrapper;

import com.garravan.irt.common.model.monitoring.MonitoredMessage;
import com.garravan.irt.dao.daowrapper.AbstractDao;
import com.garravan.irt.monitoring.dao.MonitoredMessageMapper;
import com.garravan.irt.monitoring.dto.MonitoredMessageFilter;
import com.garravan.irt.monitoring.dto.MonitoredMessageSearchCriteria;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Wraps the monitored message mapper so each call can run through either the plain or the batch
 * session.
 */
@Component
public class MonitoredMessageDao extends AbstractDao<MonitoredMessageMapper> {

    public MonitoredMessageDao(MonitoredMessageMapper monitoredMessageMapper,
        @Qualifier("batchMonitoredMessageMapper") MonitoredMessageMapper batchMonitoredMessageMapper,
        SqlSessionFactory sqlSessionFactory) {
        super(monitoredMessageMapper, batchMonitoredMessageMapper, sqlSessionFactory);
    }

    public MonitoredMessage selectByIdAndOrganizationId(String id, String organizationId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).selectByIdAndOrganizationId(id, organizationId);
    }

    /**
     * The criteria search takes a MonitoredMessageSearchCriteria rather than a filter and has no
     * matching count method.
     */
    public List<MonitoredMessage> searchProMonitoredMessagesByCriteria(MonitoredMessageSearchCriteria monitoredMessageSearchCriteria, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).searchProMonitoredMessagesByCriteria(monitoredMessageSearchCriteria);
    }

    /**
     * Pro and Cpi queries are separate mapper methods, each with its own list and count call, and
     * the same MonitoredMessageFilter type feeds all four.
     */
    public List<MonitoredMessage> selectProMonitoredMessagesByFilter(MonitoredMessageFilter monitoredMessageFilter, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).selectProMonitoredMessagesByFilter(monitoredMessageFilter);
    }

    public Integer getCountOfProMonitoredMessagesByFilter(MonitoredMessageFilter monitoredMessageFilter, boolean batchMode) {
        // The Integer is passed on from the mapper unchanged and is not unboxed here.
        return getMapperWithCurrentContext(batchMode).getCountOfProMonitoredMessagesByFilter(monitoredMessageFilter);
    }

    public List<MonitoredMessage> selectCpiMonitoredMessagesByFilter(MonitoredMessageFilter monitoredMessageFilter, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).selectCpiMonitoredMessagesByFilter(monitoredMessageFilter);
    }

    public Integer getCountOfCpiMonitoredMessagesByFilter(MonitoredMessageFilter monitoredMessageFilter, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getCountOfCpiMonitoredMessagesByFilter(monitoredMessageFilter);
    }

    /**
     * The int the mapper returns is dropped, so a caller cannot tell from this wrapper whether a
     * row was inserted.
     */
    public void insert(MonitoredMessage monitoredMessage, boolean batchMode) {
        getMapperWithCurrentContext(batchMode).insert(monitoredMessage);
    }

    public void update(MonitoredMessage monitoredMessage, boolean batchMode) {
        getMapperWithCurrentContext(batchMode).update(monitoredMessage);
    }

    /**
     * Deletes the messages the monitor recorded before rightBoundDate; returns how many were
     * deleted.
     */
    public int deleteOldMonitoredMessages(String integrationObjectMonitorId, Date rightBoundDate, String organizationId, boolean batchMode) {
        // Unlike insert and update, this method passes the mapper's int through to the caller.
        return getMapperWithCurrentContext(batchMode).deleteOldMonitoredMessages(integrationObjectMonitorId, rightBoundDate, organizationId);
    }
}
