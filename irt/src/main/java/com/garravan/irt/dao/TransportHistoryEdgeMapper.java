/*
 * Declares MyBatis reads and writes of TransportHistoryEdge rows keyed by ticket, transport and
 * correlation ids; each single-edge lookup returns null on no match.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.model.devops.transportsoverview.TransportHistoryEdge;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface TransportHistoryEdgeMapper {

    List<TransportHistoryEdge> getTransportHistoryEdgesForOverviewByTicketId(String ticketId);

    TransportHistoryEdge getLatestEdgeOfGraphByTicketId(String ticketId);

    TransportHistoryEdge getLatestEdgeByTargetTicketId(String targetTicketId);

    TransportHistoryEdge getRootEdge(String ticketId);

    TransportHistoryEdge getLatestEdgeByTicketIdAndTransportId(String ticketId, String transportId);

    List<TransportHistoryEdge> getTransportHistoryEdgesBySourceTransportIdAndSourceTicketId(String sourceTransportId, String sourceTicketId);

    List<TransportHistoryEdge> getExistingEdgeWithNotCompletedTargetTransportByTargetTicketId(String targetTicketId);

    /**
     * As a primitive int, if the statement yields no value or null MyBatis throws a
     * BindingException instead of returning zero.
     */
    int getMaxRelIdByCorrelationId(String correlationId);

    int insert(TransportHistoryEdge transportHistoryEdge);

    int updateTargetNode(TransportHistoryEdge edge);

    int updateTargetNodeAndLinkedAtDate(TransportHistoryEdge edge);

}
