/*
 * Declares MyBatis data access for Transport records, their TransportItem rows,
 * transport-to-ticket links and parent-child Cts transport links. Transports, items and each link
 * table have separate insert and delete methods, so fully removing transports takes several calls
 * sequenced by the caller. The filter search pairs a row query with a count query over the same
 * TransportFilter.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.TransportSearchCriteria;
import com.garravan.irt.common.dto.filter.TransportFilter;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.common.model.transport.TransportToTicketLink;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface TransportMapper {

    Transport getByIdAndOrganizationId(String id, String organizationId);

    List<Transport> searchByCriteria(TransportSearchCriteria criteria);

    List<Transport> selectTransportsByFilter(TransportFilter filter);

    /**
     * Integer lets a null from the statement reach the caller, who must check it before unboxing;
     * passing the same filter as to selectTransportsByFilter gives the matching total.
     */
    Integer selectCountOfFilteredTransports(TransportFilter filter);

    List<Transport> searchByCriteriaWithoutLandscapes(TransportSearchCriteria criteria);

    int insert(Transport transport);

    int update(Transport transport);

    int deleteByIds(List<String> ids);

    List<TransportItem> getTransportItemsNotHavingTrackedObjectIdByAgentId(String agentId);

    /**
     * Returns null when nothing matches; MyBatis throws TooManyResultsException if the statement
     * yields several rows.
     */
    TransportItem getTransportItemNotHavingTrackedObjectIdByAgentIdAndObjectModificationDateAndObjectName(String agentId, Date objectModificationDate, String objectName);

    TransportItem getTransportItemById(String transportItemId);

    TransportItem getTransportItemByIdAndOrganizationId(String id, String organizationId);

    List<TransportItem> getTransportItemsByIds(List<String> ids);

    List<TransportItem> getTransportItemsBySourceTransportItemId(String sourceTransportItemId);

    List<TransportItem> getTransportItemsByTrackedObjectIds(List<String> trackedObjectIds);

    /**
     * The Integer return passes a null from the statement back instead of raising an error; the
     * number argument goes through unchanged.
     */
    Integer getMaxTransportNumberByOrganizationIdAndPrefix(String organizationId, String prefix, Integer number);

    int addTransportItem(TransportItem transportItem);

    int updateTransportItem(TransportItem transportItem);

    int deleteTransportItemsByIdsOrSourceTransportItemIds(List<String> ids);

    int addLinkBetweenTransportAndTicket(String transportId, String ticketId);

    List<String> getTicketIdsByTransportId(String transportId);

    List<String> getTransportIdsByTicketId(String ticketId);

    List<TransportToTicketLink> selectTransportToTicketLinksByTicketIds(List<String> ticketIds);

    List<TransportToTicketLink> selectTransportToTicketLinksByTransportIds(List<String> transportIds);

    int deleteAllLinksBetweenTransportAndTicketByTransportIds(List<String> transportIds);

    int deleteAllLinksBetweenTransportAndTicketByTicketIds(List<String> ticketIds);

    List<String> selectCtsChildTransportIdsByParentId(String parentId);

    Transport selectCtsRootTransportByChildId(String childId);

    int addCtsTransportLink(String parentTransportId, String childTransportId);

    int deleteCtsTransportLink(String parentTransportId, String childTransportId);

    int deleteCtsTransportLinksByCtsRootTransportIds(List<String> ctsRootTransportIds);

    int deleteCtsTransportLinksByCtsChildTransportIds(List<String> ctsChildTransportIds);

}
