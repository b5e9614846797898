/*
 * Forwards reads and writes of transport history edges to a MyBatis mapper, one mapper call per
 * method, with no logic of its own. Each method takes a batchMode flag and passes it to the
 * inherited mapper lookup, so the caller chooses the mode for every call. Mapper results are
 * returned unchanged.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.model.devops.transportsoverview.TransportHistoryEdge;
import com.garravan.irt.dao.TransportHistoryEdgeMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class TransportHistoryEdgeDao extends AbstractDao<TransportHistoryEdgeMapper> {

    /**
     * Receives the default mapper, the mapper qualified as batchTransportHistoryEdgeMapper and the
     * session factory, and passes all three to the superclass without keeping any of them here.
     */
    public TransportHistoryEdgeDao(TransportHistoryEdgeMapper mapper, @Qualifier("batchTransportHistoryEdgeMapper") TransportHistoryEdgeMapper batchMapper, SqlSessionFactory sqlSessionFactory) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    public List<TransportHistoryEdge> getTransportHistoryEdgesForOverviewByTicketId(String ticketId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getTransportHistoryEdgesForOverviewByTicketId(ticketId);
    }

    public TransportHistoryEdge getLatestEdgeOfGraphByTicketId(String ticketId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getLatestEdgeOfGraphByTicketId(ticketId);
    }

    public TransportHistoryEdge getLatestEdgeByTargetTicketId(String ticketIdOfTriggeredTransport, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getLatestEdgeByTargetTicketId(ticketIdOfTriggeredTransport);
    }

    /**
     * Takes the same kind of ticket id as getLatestEdgeByTargetTicketId but runs the mapper's
     * getRootEdge query; the mapper alone decides which edge each query returns.
     */
    public TransportHistoryEdge getRootEdge(String ticketIdOfTriggeredTransport, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getRootEdge(ticketIdOfTriggeredTransport);
    }

    public List<TransportHistoryEdge> getTransportHistoryEdgesBySourceTransportIdAndSourceTicketId(String currentTransportId, String currentTicketId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getTransportHistoryEdgesBySourceTransportIdAndSourceTicketId(currentTransportId, currentTicketId);
    }

    public TransportHistoryEdge getLatestEdgeByTicketIdAndTransportId(String previousTicketId, String previousTransportId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getLatestEdgeByTicketIdAndTransportId(previousTicketId, previousTransportId);
    }

    public List<TransportHistoryEdge> getExistingEdgeWithNotCompletedTargetTransportByTargetTicketId(String existingNextTicketId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getExistingEdgeWithNotCompletedTargetTransportByTargetTicketId(existingNextTicketId);
    }

    public int getMaxRelIdByCorrelationId(String correlationId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getMaxRelIdByCorrelationId(correlationId);
    }

    /**
     * The int from insert and the two update methods is the mapper's return value passed straight
     * through; for MyBatis writes this is normally the affected row count, so a caller can check
     * it for 0.
     */
    public int insert(TransportHistoryEdge transportHistoryEdge, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).insert(transportHistoryEdge);
    }

    public int updateTargetNode(TransportHistoryEdge transportHistoryEdge, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).updateTargetNode(transportHistoryEdge);
    }

    public int updateTargetNodeAndLinkedAtDate(TransportHistoryEdge transportHistoryEdge, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).updateTargetNodeAndLinkedAtDate(transportHistoryEdge);
    }
}
