/*
 * Gives one entry point for reading and writing transports, transport items, transport-to-ticket
 * links and Cts parent-child transport links through a MyBatis mapper. Most public methods take a
 * batchMode flag and pass it to the inherited mapper lookup. The overloads without the flag call
 * that lookup with no argument, except the transport-item lookup, which passes isBatchContext().
 * Criteria searches go through the private searchByCriteria, which splits one id list into parts,
 * runs the mapper once per part and joins the results. getTransportByIdOrTechnicalId tries a
 * primary id match first and only then searches by technical id.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.dto.criteria.TransportSearchCriteria;
import com.garravan.irt.common.dto.filter.TransportFilter;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.common.model.transport.TransportToTicketLink;
import com.garravan.irt.dao.TransportMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class TransportDao extends AbstractDao<TransportMapper> {

    /**
     * Receives the default mapper, the mapper qualified as batchTransportMapper and the session
     * factory, and passes all three to the superclass; this class keeps no state of its own.
     */
    public TransportDao(TransportMapper mapper, @Qualifier("batchTransportMapper") TransportMapper batchMapper, SqlSessionFactory sqlSessionFactory) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    public Transport getByIdAndOrganizationId(String id, String organizationId) {
        return getMapperWithCurrentContext().getByIdAndOrganizationId(id, organizationId);
    }

    public Transport getByIdAndOrganizationId(String id, String organizationId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getByIdAndOrganizationId(id, organizationId);
    }

    /**
     * Technical Transport Id is unique, so if we have found more than one transport in the database, then this method will throw an exception
     *
     * @param idOrTechnicalId id or Technical Transport Id
     * @param organizationId  organizationId
     * @param batchMode       batchMode
     * @return found transport or null
     */
    public Transport getTransportByIdOrTechnicalId(String idOrTechnicalId, String organizationId, boolean batchMode) {
        // One mapper is fetched up front, so the id lookup and the fallback search both run on the
        // mapper chosen for this batchMode.
        TransportMapper mapper = getMapperWithCurrentContext(batchMode);
        Transport transport = mapper.getByIdAndOrganizationId(idOrTechnicalId, organizationId);
        if (transport == null) {
            // Reached only when nothing matches the value as a primary id; the same string is then
            // tried as a single technical id, e.g. value T1 with no id match becomes a search for
            // technicalTransportIds [T1] within organizationId.
            TransportSearchCriteria transportSearchCriteria = TransportSearchCriteria
                    .builder(organizationId)
                    .technicalTransportIds(Collections.singletonList(idOrTechnicalId))
                    .build();
            // The mapper is called directly rather than through the private splitting search,
            // because the criteria hold exactly one id.
            List<Transport> foundTransports = mapper.searchByCriteria(transportSearchCriteria);
            if (CollectionUtils.isEmpty(foundTransports)) {
                return null;
            }
            if (foundTransports.size() > 1) {
                throw new IllegalStateException(String.format("Found more than one transport with id '%s' for your organization, but Technical Transport Id must be unique", idOrTechnicalId));
            }
            transport = foundTransports.get(0);
        }
        return transport;
    }

    public int update(Transport transport) {
        return getMapperWithCurrentContext().update(transport);
    }

    public int update(Transport transport, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).update(transport);
    }

    public List<Transport> searchByCriteria(TransportSearchCriteria transportSearchCriteria) {
        // getMapperWithCurrentContext() is evaluated once, when the method reference is created,
        // so every part of a split search runs on the same mapper.
        return searchByCriteria(transportSearchCriteria, getMapperWithCurrentContext()::searchByCriteria);
    }

    public List<Transport> searchByCriteria(TransportSearchCriteria transportSearchCriteria, boolean batchMode) {
        return searchByCriteria(transportSearchCriteria, getMapperWithCurrentContext(batchMode)::searchByCriteria);
    }

    public List<Transport> selectTransportsByFilter(TransportFilter transportFilter, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).selectTransportsByFilter(transportFilter);
    }

    public Integer selectCountOfFilteredTransports(TransportFilter transportFilter, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).selectCountOfFilteredTransports(transportFilter);
    }

    public List<Transport> searchByCriteriaWithoutLandscapes(TransportSearchCriteria transportSearchCriteria, boolean batchMode) {
        // Splits the criteria the same way as searchByCriteria, but each part runs the mapper's
        // searchByCriteriaWithoutLandscapes query.
        return searchByCriteria(transportSearchCriteria, getMapperWithCurrentContext(batchMode)::searchByCriteriaWithoutLandscapes);
    }

    public int deleteByIds(List<String> objectIds, boolean batchMode) {
        // The id list goes through the inherited int-returning helper rather than straight to the
        // mapper, as in the other list-based deletes below; the caller gets whatever int that
        // helper produces.
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(objectIds, getMapperWithCurrentContext(batchMode)::deleteByIds);
    }

    public List<String> selectCtsChildTransportIdsByParentId(String ctsRootTransportId) {
        return getMapperWithCurrentContext().selectCtsChildTransportIdsByParentId(ctsRootTransportId);
    }

    public List<String> selectCtsChildTransportIdsByParentId(String ctsRootTransportId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).selectCtsChildTransportIdsByParentId(ctsRootTransportId);
    }

    public Transport selectCtsRootTransportByChildId(String ctsChildTransportId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).selectCtsRootTransportByChildId(ctsChildTransportId);
    }

    public int addCtsTransportLink(String ctsRootTransportId, String ctsChildTransportId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).addCtsTransportLink(ctsRootTransportId, ctsChildTransportId);
    }

    public int deleteCtsTransportLink(String ctsRootTransportId, String ctsChildTransportId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).deleteCtsTransportLink(ctsRootTransportId, ctsChildTransportId);
    }

    public int deleteCtsTransportLinksByCtsRootTransportIds(List<String> ids, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(ids, getMapperWithCurrentContext(batchMode)::deleteCtsTransportLinksByCtsRootTransportIds);
    }

    public int deleteCtsTransportLinksByCtsChildTransportIds(List<String> ids, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(ids, getMapperWithCurrentContext(batchMode)::deleteCtsTransportLinksByCtsChildTransportIds);
    }

    public List<TransportItem> getTransportItemsByIds(List<String> transportItemIds, boolean batchMode) {
        // List arguments go through the inherited list-returning helper, like the other multi-id
        // lookups in this class, while single-id lookups call the mapper directly.
        return applyMethodWithStringCollectionArgumentAndThatReturnList(transportItemIds, getMapperWithCurrentContext(batchMode)::getTransportItemsByIds);
    }

    public TransportItem getTransportItemByIdAndOrganizationId(String transportItemId, String organizationId) {
        // Takes the mode from isBatchContext() instead of calling the no-argument mapper lookup,
        // as the other overloads without a flag do.
        return getTransportItemByIdAndOrganizationId(transportItemId, organizationId, isBatchContext());
    }

    public TransportItem getTransportItemByIdAndOrganizationId(String transportItemId, String organizationId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getTransportItemByIdAndOrganizationId(transportItemId, organizationId);
    }

    public List<TransportItem> getTransportItemsByTrackedObjectIds(List<String> trackedObjectIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnList(trackedObjectIds, getMapperWithCurrentContext(batchMode)::getTransportItemsByTrackedObjectIds);
    }

    public List<TransportItem> getTransportItemsBySourceTransportItemId(String sourceTransportItemId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getTransportItemsBySourceTransportItemId(sourceTransportItemId);
    }

    public int deleteTransportItemsByIdsOrSourceTransportItemIds(List<String> sourceTransportItemIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(sourceTransportItemIds, getMapperWithCurrentContext(batchMode)::deleteTransportItemsByIdsOrSourceTransportItemIds);
    }

    public List<String> getTicketIdsByTransportId(String transportId) {
        return getMapperWithCurrentContext().getTicketIdsByTransportId(transportId);
    }

    public List<String> getTicketIdsByTransportId(String transportId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getTicketIdsByTransportId(transportId);
    }

    public List<String> getTransportIdsByTicketId(String ticketId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getTransportIdsByTicketId(ticketId);
    }

    public List<TransportToTicketLink> selectTransportToTicketLinksByTicketIds(List<String> ticketIds) {
        return applyMethodWithStringCollectionArgumentAndThatReturnList(ticketIds, getMapperWithCurrentContext()::selectTransportToTicketLinksByTicketIds);
    }

    public List<TransportToTicketLink> selectTransportToTicketLinksByTicketIds(List<String> ticketIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnList(ticketIds, getMapperWithCurrentContext(batchMode)::selectTransportToTicketLinksByTicketIds);
    }

    public List<TransportToTicketLink> selectTransportToTicketLinksByTransportIds(List<String> transportIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnList(transportIds, getMapperWithCurrentContext(batchMode)::selectTransportToTicketLinksByTransportIds);
    }

    public int deleteAllLinksBetweenTransportAndTicketByTransportIds(List<String> transportIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(transportIds, getMapperWithCurrentContext(batchMode)::deleteAllLinksBetweenTransportAndTicketByTransportIds);
    }

    public int deleteAllLinksBetweenTransportAndTicketByTicketIds(List<String> ticketIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(ticketIds, getMapperWithCurrentContext(batchMode)::deleteAllLinksBetweenTransportAndTicketByTicketIds);
    }

    public int updateTransportItem(TransportItem transportItem) {
        return getMapperWithCurrentContext().updateTransportItem(transportItem);
    }

    public int updateTransportItem(TransportItem transportItem, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).updateTransportItem(transportItem);
    }

    /**
     * Runs method once per part of one id list and appends each part's results in order, without
     * removing duplicates. Only one list is split per call: transportIds when it holds more than
     * MAX_NUMBER_OF_PARAMS entries, and otherwise technicalTransportIds.
     */
    private List<Transport> searchByCriteria(TransportSearchCriteria transportSearchCriteria, Function<TransportSearchCriteria, List<Transport>> method) {
        // This is the combined size of both id lists, handed to performPartialOperation along with
        // the list being split; e.g. 3 transport ids and 2 technical ids give 5.
        int numberOfElementsInAllLists = getNumberOfElementsInAllLists(transportSearchCriteria);
        List<Transport> trackedObjects = new ArrayList<>();
        // This one object is reused for every part. Each part overwrites the list being split
        // before the mapper call, and these setters act on this object rather than on the argument
        // passed in.
        TransportSearchCriteria partialTransportSearchCriteria = TransportSearchCriteria.copyTransportSearchCriteria(transportSearchCriteria);
        // large transport id lists are split into parts, otherwise technical transport ids are
        if (CollectionUtils.size(transportSearchCriteria.getTransportIds()) > MAX_NUMBER_OF_PARAMS) {
            performPartialOperation(
                    numberOfElementsInAllLists,
                    transportSearchCriteria.getTransportIds(),
                    sublist -> {
                        // Only the transport id list is replaced; the technical id list on the
                        // reused criteria stays as it is for every part.
                        partialTransportSearchCriteria.setTransportIds(sublist);
                        trackedObjects.addAll(method.apply(partialTransportSearchCriteria));
                    });
        } else {
            // This branch is also taken when transportIds is null, because CollectionUtils.size
            // returns 0 for null. The transportIds value on the reused criteria is not changed
            // here.
            performPartialOperation(
                    numberOfElementsInAllLists,
                    transportSearchCriteria.getTechnicalTransportIds(),
                    sublist -> {
                        partialTransportSearchCriteria.setTechnicalTransportIds(sublist);
                        trackedObjects.addAll(method.apply(partialTransportSearchCriteria));
                    });
        }
        return trackedObjects;
    }

    /**
     * Returns number of elements in the id lists of the given criteria
     */
    private int getNumberOfElementsInAllLists(TransportSearchCriteria transportSearchCriteria) {
        // CollectionUtils.size returns 0 for a null list, so criteria with neither list set give
        // 0.
        int numberOfElementsInAllLists = 0;

        numberOfElementsInAllLists += CollectionUtils.size(transportSearchCriteria.getTransportIds());
        numberOfElementsInAllLists += CollectionUtils.size(transportSearchCriteria.getTechnicalTransportIds());

        return numberOfElementsInAllLists;
    }

}
