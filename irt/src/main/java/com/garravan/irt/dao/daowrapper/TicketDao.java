/*
 * Ticket data access that forwards each call to a TicketMapper obtained from the inherited
 * getMapperWithCurrentContext, usually passing on the caller's batchMode flag. Calls that take a
 * list of ids go through the base-class helpers performPartialOperation or
 * applyMethodWithStringCollectionArgumentAnd…, and the results are joined into one list or the row
 * counts are added up. searchByCriteria splits at most one id list of its criteria and repeats the
 * query once for each part. selectByFilter prepares the filter in place, then runs the list query
 * and, when asked, a count query with that same filter. This class keeps no state of its own
 * besides what AbstractDao holds.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.dto.criteria.TicketSearchCriteria;
import com.garravan.irt.common.dto.filter.TicketFilter;
import com.garravan.irt.common.dto.response.GetTicketsByFilterResponse;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.TicketRelation;
import com.garravan.irt.common.model.TicketToTrackedObjectLink;
import com.garravan.irt.common.model.enumeration.TicketType;
import com.garravan.irt.common.model.projection.PairOfStringAndInteger;
import com.garravan.irt.common.model.projection.PairOfStrings;
import com.garravan.irt.dao.TicketMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.mutable.MutableInt;
import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class TicketDao extends AbstractDao<TicketMapper> {


    /**
     * Spring injects the default TicketMapper, a second TicketMapper bean qualified
     * "batchTicketMapper", and the session factory. All three go to AbstractDao, and every method
     * below reaches a mapper only through its getMapperWithCurrentContext.
     */
    public TicketDao(TicketMapper mapper, @Qualifier("batchTicketMapper") TicketMapper batchMapper, SqlSessionFactory sqlSessionFactory) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    public Ticket getByIdAndOrganizationId(String id, String organizationId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getByIdAndOrganizationId(id, organizationId);
    }

    /**
     * The single argument may hold either kind of id, so which column matches is decided by the
     * mapper's query.
     */
    public Ticket getByIdOrTechnicalIdAndOrganizationId(String idOrTechnicalId, String organizationId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getByIdOrTechnicalIdAndOrganizationId(idOrTechnicalId, organizationId);
    }

    /**
     * Takes the batch flag from the inherited isBatchContext() instead of from the caller.
     */
    public List<Ticket> searchByCriteria(TicketSearchCriteria ticketSearchCriteria) {
        return searchByCriteria(ticketSearchCriteria, isBatchContext());
    }

    /**
     * Gets its result by running the mapper query once for each part of one oversized id list and
     * concatenating the tickets. Every part is combined with all the other criteria unchanged.
     */
    public List<Ticket> searchByCriteria(TicketSearchCriteria ticketSearchCriteria, boolean batchMode) {
        // The sum of the five list sizes, not the size of the list being split, is what
        // performPartialOperation receives. For example, 3 technical ids, 5 ticket ids and null
        // elsewhere give 8.
        int numberOfElementsInAllLists = getNumberOfElementsInAllLists(ticketSearchCriteria);
        List<Ticket> tickets = new ArrayList<>();
        // The setters in every branch act on this object, not on the argument. It is reused for
        // all parts, so each part overwrites only its branch's list field and keeps the other
        // criteria as copied.
        TicketSearchCriteria partialTicketSearchCriteria = TicketSearchCriteria.copyTicketSearchCriteria(ticketSearchCriteria);
        // the first id list with more than 2000 elements is queried in parts, otherwise the landscape ids are
        if (CollectionUtils.size(ticketSearchCriteria.getTechnicalTicketIds()) > MAX_NUMBER_OF_PARAMS) {
            // The lists are tested in this order and only the first one over the limit is split.
            // If both technical ids and ticket ids exceed it, the full ticket-id list goes with
            // every technical-id part.
            performPartialOperation(numberOfElementsInAllLists, ticketSearchCriteria.getTechnicalTicketIds(),
                sublist -> {
                    partialTicketSearchCriteria.setTechnicalTicketIds(sublist);
                    // The lambda may add to tickets because the list reference itself is
                    // effectively final. Results are appended in the order the parts are queried.
                    tickets.addAll(getMapperWithCurrentContext(batchMode).searchByCriteria(partialTicketSearchCriteria));
                }
            );
        } else if (CollectionUtils.size(ticketSearchCriteria.getTicketIds()) > MAX_NUMBER_OF_PARAMS) {
            performPartialOperation(numberOfElementsInAllLists, ticketSearchCriteria.getTicketIds(),
                sublist -> {
                    partialTicketSearchCriteria.setTicketIds(sublist);
                    tickets.addAll(getMapperWithCurrentContext(batchMode).searchByCriteria(partialTicketSearchCriteria));
                }
            );
        } else if (CollectionUtils.size(ticketSearchCriteria.getTestingTemplateIds()) > MAX_NUMBER_OF_PARAMS) {
            performPartialOperation(numberOfElementsInAllLists, ticketSearchCriteria.getTestingTemplateIds(),
                sublist -> {
                    partialTicketSearchCriteria.setTestingTemplateIds(sublist);
                    tickets.addAll(getMapperWithCurrentContext(batchMode).searchByCriteria(partialTicketSearchCriteria));
                }
            );
        } else if (CollectionUtils.size(ticketSearchCriteria.getReleaseIds()) > MAX_NUMBER_OF_PARAMS) {
            performPartialOperation(numberOfElementsInAllLists, ticketSearchCriteria.getReleaseIds(),
                sublist -> {
                    partialTicketSearchCriteria.setReleaseIds(sublist);
                    tickets.addAll(getMapperWithCurrentContext(batchMode).searchByCriteria(partialTicketSearchCriteria));
                }
            );
        } else {
            // This branch also runs when no list exceeds the limit, including when landscape ids
            // are empty or null. Any handling of that case belongs to performPartialOperation.
            performPartialOperation(numberOfElementsInAllLists, ticketSearchCriteria.getLandscapeIds(),
                sublist -> {
                    partialTicketSearchCriteria.setLandscapeIds(sublist);
                    tickets.addAll(getMapperWithCurrentContext(batchMode).searchByCriteria(partialTicketSearchCriteria));
                }
            );
        }
        return tickets;
    }

    public List<Ticket> getByTrackedObjectIdAndOrganizationId(String trackedObjectId, String organizationId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getByTrackedObjectIdAndOrganizationId(trackedObjectId, organizationId);
    }

    public List<String> getTestingTemplateIdsByTicketIds(List<String> ticketIds, boolean batchMode) {
        // Splitting and joining of the id list is left entirely to the base-class helper, which
        // receives the mapper method as a reference.
        return applyMethodWithStringCollectionArgumentAndThatReturnList(ticketIds, getMapperWithCurrentContext(batchMode)::getTestingTemplateIdsByTicketIds);
    }

    /**
     * Returns the page of tickets and, only when initCountOfTicketsByFilter is true and the page
     * is not empty, the total count from a second query.
     */
    public GetTicketsByFilterResponse selectByFilter(TicketFilter ticketFilter, boolean initCountOfTicketsByFilter, boolean batchMode) {
        // These three calls change the filter in place before any query runs. The count query
        // below then receives the same prepared filter, so both queries see identical parameters
        // and sorts.
        ticketFilter.validateSortEntitiesColumnNames();
        ticketFilter.wrapParams();
        ticketFilter.addDefaultSortsIfNecessary();
        List<Ticket> tickets = getMapperWithCurrentContext(batchMode).selectByFilter(ticketFilter);
        // An empty or null result returns count 0 without running the count query, even when no
        // count was asked for. Otherwise an unrequested count stays null, so callers can tell
        // "nothing found" (0) from "not counted" (null).
        if (CollectionUtils.isEmpty(tickets)) {
            return new GetTicketsByFilterResponse(0, new ArrayList<>());
        }
        Integer countOfTicketsByFilter = null;
        if (initCountOfTicketsByFilter) {
            countOfTicketsByFilter = getCountOfTicketsByFilter(ticketFilter, batchMode);
        }
        return new GetTicketsByFilterResponse(countOfTicketsByFilter, tickets);
    }

    public Integer getCountOfTicketsByFilter(TicketFilter ticketFilter, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getCountOfTicketsByFilter(ticketFilter);
    }

    public List<Ticket> getTicketsByTrackedObjectIdsAndOrganizationId(String organizationId, List<String> trackedObjectIds, boolean batchMode) {
        // CollectionUtils.size returns 0 for a null list, so a null list is treated as empty.
        int numberOfElementsInList = CollectionUtils.size(trackedObjectIds);
        List<Ticket> tickets = new ArrayList<>();
        // Each part is queried with the same organization id, and its tickets are appended to one
        // list.
        performPartialOperation(numberOfElementsInList, trackedObjectIds,
            sublist -> tickets.addAll(getMapperWithCurrentContext(batchMode).getTicketsByTrackedObjectIdsAndOrganizationId(organizationId, sublist))
        );
        return tickets;
    }

    public List<PairOfStringAndInteger> getCountOfTicketsByTrackedObjectIds(List<String> trackedObjectIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnList(trackedObjectIds, getMapperWithCurrentContext(batchMode)::getCountOfTicketsByTrackedObjectIds);
    }

    /**
     * Works like the tracked-object lookup above: the release-id list is split, each part is
     * queried for the organization, and the pairs are concatenated.
     */
    public List<PairOfStringAndInteger> getCountOfTicketsByReleaseIds(String organizationId, List<String> releaseIds, boolean batchMode) {
        int numberOfElementsInList = CollectionUtils.size(releaseIds);
        List<PairOfStringAndInteger> pairOfStringAndIntegerList = new ArrayList<>();
        performPartialOperation(numberOfElementsInList, releaseIds,
            sublist -> pairOfStringAndIntegerList.addAll(getMapperWithCurrentContext(batchMode).getCountOfTicketsByReleaseIds(organizationId, sublist))
        );
        return pairOfStringAndIntegerList;
    }

    public int getCountOfTicketsByTypeOrganizationId(TicketType ticketType, String organizationId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getCountOfTicketsByTypeOrganizationId(ticketType, organizationId);
    }

    public Integer getMaxTicketNumberByOrganizationIdAndPrefix(String organizationId, String prefix, Integer substringLength, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getMaxTicketNumberByOrganizationIdAndPrefix(organizationId, prefix, substringLength);
    }

    /**
     * Returns the total number of rows the mapper reports as updated over all parts of the
     * tracked-object list.
     */
    public int setAttachedFalseByTicketIdAndTrackedObjectIds(String ticketId, List<String> trackedObjectIds, boolean batchMode) {
        int numberOfElementsInList = CollectionUtils.size(trackedObjectIds);
        // MutableInt is used because a lambda cannot assign to a local int. For example, two parts
        // that update 3 and 4 rows give 7.
        MutableInt countOfUpdatedRowsWrapper = new MutableInt(0);
        performPartialOperation(numberOfElementsInList, trackedObjectIds,
            sublist -> {
                int countOfUpdatedRows = getMapperWithCurrentContext(batchMode).setAttachedFalseByTicketIdAndTrackedObjectIds(ticketId, sublist);
                countOfUpdatedRowsWrapper.add(countOfUpdatedRows);
            }
        );
        return countOfUpdatedRowsWrapper.getValue();
    }

    public List<TicketRelation> getTicketRelationsByIds(List<String> ids, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnList(ids, getMapperWithCurrentContext(batchMode)::getTicketRelationsByIds);
    }

    public List<TicketToTrackedObjectLink> getTicketToTrackedObjectLinksByTicketId(String ticketId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getTicketToTrackedObjectLinksByTicketId(ticketId);
    }

    public List<TicketToTrackedObjectLink> getTicketToTrackedObjectLinksByTrackedObjectId(String trackedObjectId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getTicketToTrackedObjectLinksByTrackedObjectId(trackedObjectId);
    }

    public List<String> getAlertIdsByTicketId(String ticketId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getAlertIdsByTicketId(ticketId);
    }

    public List<Ticket> getAvailableTicketsForNextTicketReuseByTargetTicketIdAndTargetLandscapeId(String currentTicketId, String targetLandscapeId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getAvailableTicketsForNextTicketReuseByTargetTicketIdAndTargetLandscapeId(currentTicketId, targetLandscapeId);
    }

    /**
     * Returns whatever int the base-class helper produces from the mapper's per-call delete
     * counts.
     */
    public int deleteTicketRelationsByIds(List<String> ids, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(ids, getMapperWithCurrentContext(batchMode)::deleteTicketRelationsByIds);
    }

    public int deleteTicketRelationsByTicketIds(List<String> ticketIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(ticketIds, getMapperWithCurrentContext(batchMode)::deleteTicketRelationsByTicketIds);
    }

    public int deleteLinksOnAlertsByTicketIds(List<String> ticketIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(ticketIds, getMapperWithCurrentContext(batchMode)::deleteLinksOnAlertsByTicketIds);
    }

    public int deleteLinksOnTrackedObjectsByTicketIds(List<String> ticketIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(ticketIds, getMapperWithCurrentContext(batchMode)::deleteLinksOnTrackedObjectsByTicketIds);
    }

    public int deleteLinksOnTrackedObjectsByTrackedObjectIds(List<String> trackedObjectIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(trackedObjectIds, getMapperWithCurrentContext(batchMode)::deleteLinksOnTrackedObjectsByTrackedObjectIds);
    }

    /**
     * Same pattern as setAttachedFalseByTicketIdAndTrackedObjectIds: the ticket id goes unchanged
     * with every part of the tracked-object list, and the deleted-row counts are added up.
     */
    public int deleteLinksOnTrackedObjectsByTicketIdAndTrackedObjectIds(String ticketId, List<String> trackedObjectIds, boolean batchMode) {
        int numberOfElementsInList = CollectionUtils.size(trackedObjectIds);
        MutableInt countOfDeletedRowsWrapper = new MutableInt(0);
        performPartialOperation(numberOfElementsInList, trackedObjectIds,
            sublist -> {
                int countOfDeletedRows = getMapperWithCurrentContext(batchMode).deleteLinksOnTrackedObjectsByTicketIdAndTrackedObjectIds(ticketId, sublist);
                countOfDeletedRowsWrapper.add(countOfDeletedRows);
            }
        );
        return countOfDeletedRowsWrapper.getValue();
    }

    /**
     * Release ids are split and deleted through the same helper as the other list deletes.
     */
    public int deleteByReleaseIds(List<String> releaseIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(releaseIds, getMapperWithCurrentContext(batchMode)::deleteByReleaseIds);
    }

    public int deleteByIds(List<String> ticketIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(ticketIds, getMapperWithCurrentContext(batchMode)::deleteByIds);
    }

    public int addTicketRelation(TicketRelation ticketRelation, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).addTicketRelation(ticketRelation);
    }

    public List<TicketRelation> getTicketRelationsByTicketId(String ticketId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getTicketRelationsByTicketId(ticketId);
    }

    public int insert(Ticket ticket, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).insert(ticket);
    }

    /**
     * Uses the no-argument getMapperWithCurrentContext, so the caller does not choose a batch flag
     * here, unlike the overload below.
     */
    public int update(Ticket ticket) {
        return getMapperWithCurrentContext().update(ticket);
    }

    public int update(Ticket ticket, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).update(ticket);
    }

    public int addLinkBetweenTicketAndAlert(String ticketId, String alertId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).addLinkBetweenTicketAndAlert(ticketId, alertId);
    }

    public int insertTicketToTrackedObjectLink(TicketToTrackedObjectLink ticketToTrackedObjectLink, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).insertTicketToTrackedObjectLink(ticketToTrackedObjectLink);
    }

    public int updateTicketToTrackedObjectLink(TicketToTrackedObjectLink ticketToTrackedObjectLink, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).updateTicketToTrackedObjectLink(ticketToTrackedObjectLink);
    }

    /**
     * Each returned pair comes from the mapper for the ticket ids given. The list is passed whole
     * to the base-class helper.
     */
    public List<PairOfStrings> selectTicketIdToTagIdLinks(List<String> ticketIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnList(ticketIds, getMapperWithCurrentContext(batchMode)::selectTicketIdToTagIdLinks);
    }

    public int updateTicketToTrackedObjectLinkIncludingPrimaryKey(TicketToTrackedObjectLink ticketToTrackedObjectLink, String oldTrackedObjectId, String oldTicketId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).updateTicketToTrackedObjectLinkIncludingPrimaryKey(ticketToTrackedObjectLink,
            oldTrackedObjectId, oldTicketId);
    }

    /**
     * Counts elements across all five id lists of the criteria, with null lists counting 0 through
     * CollectionUtils.size. The total is what searchByCriteria passes to performPartialOperation.
     */
    private int getNumberOfElementsInAllLists(TicketSearchCriteria ticketSearchCriteria) {
        int numberOfElementsInAllLists = 0;
        numberOfElementsInAllLists += CollectionUtils.size(ticketSearchCriteria.getTechnicalTicketIds());
        numberOfElementsInAllLists += CollectionUtils.size(ticketSearchCriteria.getTicketIds());
        numberOfElementsInAllLists += CollectionUtils.size(ticketSearchCriteria.getTestingTemplateIds());
        numberOfElementsInAllLists += CollectionUtils.size(ticketSearchCriteria.getReleaseIds());
        numberOfElementsInAllLists += CollectionUtils.size(ticketSearchCriteria.getLandscapeIds());
        return numberOfElementsInAllLists;
    }


}
