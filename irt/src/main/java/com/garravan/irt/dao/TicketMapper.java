/*
 * Declares MyBatis data access for Ticket records and their link tables: lookups and searches,
 * links from tickets to tracked objects, alerts and tags, ticket relations, counts and the highest
 * ticket number for a prefix. Ticket rows and each kind of link row are deleted by separate
 * methods, so a caller removing tickets sequences the link deletes and deleteByIds itself.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.TicketSearchCriteria;
import com.garravan.irt.common.dto.filter.TicketFilter;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.TicketRelation;
import com.garravan.irt.common.model.TicketToTrackedObjectLink;
import com.garravan.irt.common.model.enumeration.TicketType;
import com.garravan.irt.common.model.projection.PairOfStringAndInteger;
import com.garravan.irt.common.model.projection.PairOfStrings;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface TicketMapper {

    Ticket getById(String id);

    Ticket getByIdAndOrganizationId(String id, String organizationId);

    /**
     * Takes a single string for both kinds of id; if it matches more than one row MyBatis throws
     * TooManyResultsException, and it returns null when none match.
     */
    Ticket getByIdOrTechnicalIdAndOrganizationId(String id, String organizationId);

    List<Ticket> searchByCriteria(TicketSearchCriteria ticketSearchCriteria);

    List<Ticket> selectByFilter(TicketFilter filter);

    Integer getCountOfTicketsByFilter(TicketFilter filter);

    List<Ticket> getByTrackedObjectIdAndOrganizationId(String trackedObjectId, String organizationId);

    List<String> getTestingTemplateIdsByTicketIds(List<String> ticketIds);

    List<TicketToTrackedObjectLink> getTicketToTrackedObjectLinksByTicketId(String ticketId);

    List<TicketToTrackedObjectLink> getTicketToTrackedObjectLinksByTrackedObjectId(String trackedObjectId);

    List<String> getAlertIdsByTicketId(String ticketId);

    List<Ticket> getTicketsByTrackedObjectIdsAndOrganizationId(String organizationId, List<String> trackedObjectIds);

    List<PairOfStringAndInteger> getCountOfTicketsByTrackedObjectIds(List<String> trackedObjectIds);

    List<PairOfStringAndInteger> getCountOfTicketsByReleaseIds(String organizationId, List<String> releaseIds);

    List<String> getTicketIdsByTestCaseId(String testCaseId);

    List<Ticket> getAvailableTicketsForNextTicketReuseByTargetTicketIdAndTargetLandscapeId(String targetTicketId, String targetLandscapeId);

    int getCountOfTicketsByTypeOrganizationId(TicketType ticketType, String organizationId);

    /**
     * Integer rather than int lets a null from the statement reach the caller instead of raising a
     * BindingException, so callers must check it before unboxing.
     */
    Integer getMaxTicketNumberByOrganizationIdAndPrefix(String organizationId, String prefix, Integer startWithPosition);

    int insert(Ticket ticket);

    int update(Ticket ticket);

    int addLinkBetweenTicketAndAlert(String ticketId, String alertId);

    int insertTicketToTrackedObjectLink(TicketToTrackedObjectLink ticketToTrackedObjectLink);

    int updateTicketToTrackedObjectLink(TicketToTrackedObjectLink ticketToTrackedObjectLink);

    int updateTicketToTrackedObjectLinkIncludingPrimaryKey(TicketToTrackedObjectLink ticketToTrackedObjectLink, String oldTicketId, String oldTrackedObjectId);

    int setAttachedFalseByTicketIdAndTrackedObjectIds(String ticketId, List<String> trackedObjectIds);

    int addTicketRelation(TicketRelation ticketRelation);

    List<TicketRelation> getTicketRelationsByTicketId(String id);

    List<TicketRelation> getTicketRelationsByIds(List<String> ticketRelationIds);

    int deleteTicketRelationsByIds(List<String> ticketRelationIds);

    int deleteTicketRelationsByTicketIds(List<String> ticketIds);

    int deleteLinksOnAlertsByTicketIds(List<String> ticketIds);

    int deleteLinksOnTrackedObjectsByTicketIds(List<String> ticketIds);

    int deleteLinksOnTrackedObjectsByTrackedObjectIds(List<String> trackedObjectIds);

    int deleteLinksOnTrackedObjectsByTicketIdAndTrackedObjectIds(String ticketId, List<String> trackedObjectIds);

    int deleteByReleaseIds(List<String> releaseIds);

    int deleteByIds(List<String> ids);

    List<PairOfStrings> selectTicketIdToTagIdLinks(List<String> ticketIds);

}
