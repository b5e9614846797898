/*
 * Reads and updates collections, which group input and output points under one parent (device,
 * rack, circuit, group or tenant), and converts them between Hibernate entities and DTOs. Each
 * read opens a transaction through HibernateTransactionManager.executeAndReturn, loads entities
 * through the DAO and converts them inside that transaction. It hands point and parent conversion
 * to the sibling services, then applies the caller's Query to the DTO list in memory. Writes go
 * through updateCollection: validate, check the version, copy the DTO onto the entity (inputs
 * replaced, outputs merged by ID, tags rebuilt), persist, then push the parent to Niagara in the
 * same transaction. Tag helpers read or replace a collection's tags of one type, such as the KPI1
 * to KPI3 tags.
 */
package com.fendenex.environet.evo.facilities.svc;

import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.data.HibernateTransactionManager;
import com.fendenex.environet.evo.facilities.data.HibernateCollectionDao;
import com.fendenex.environet.evo.facilities.data.entity.CollectionEntity;
import com.fendenex.environet.evo.facilities.data.entity.PointEntity;
import com.fendenex.environet.evo.facilities.jaxrs.dto.CachedValuesDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.CollectionDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.FormulaTestResultDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.NiagaraComponentDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto;
import com.fendenex.environet.evo.groups.svc.GroupService;
import com.fendenex.environet.evo.itequipment.svc.RackService;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;
import com.fendenex.environet.evo.svc.BeanMappingUtils;
import com.fendenex.environet.evo.svc.OptimisticLockingHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * Services for collection

 */
@Service
public class CollectionService {

    /**
     * Gives access to collection rows; every method here that reads or writes a collection goes
     * through it with the entity manager of the current transaction.
     */
    private final HibernateCollectionDao hibernateCollectionDao;
    /**
     * Receives the parent component after each collection update and runs formula tests.
     */
    private final NiagaraComponentService niagaraComponentService;

    /**
     * The parent and point services below are injected as Spring lazy proxies, so each one is
     * resolved on its first call instead of when this service is built.
     */
    @Lazy
    private final CircuitService circuitService;

    @Lazy
    private final DeviceService deviceService;

    @Lazy
    private final GroupService groupService;

    @Lazy
    private final PointService pointService;

    @Lazy
    private final com.fendenex.environet.evo.itequipment.svc.RackService rackService;

    @Lazy
    private final TenantService tenantService;


    /**
     * Runs the existence check in a transaction of its own; removeInputPointAssociations uses it
     * as a precheck before loading the collection.
     */
    public boolean collectionExists(String collectionId) {
        return HibernateTransactionManager.executeAndReturn(em -> hibernateCollectionDao.existsById(collectionId, em));
    }

    /**
     * Spring caches the result under "memCache"; the method takes no arguments, so one entry
     * serves every caller and repeat calls skip the DAO while it is present.
     */
    @Cacheable("memCache")
    public List<String> getCollectionIdsNoCircuits() {
        return HibernateTransactionManager.executeAndReturn(hibernateCollectionDao::getCollectionIdsNoCircuits);
    }

    /**
     * Gets all collections
     *
     * @param query                the query
     * @param getMinimalPointData  flag to indicate whether or not to return minimal point data for associated
     *                             input or output points
     *
     * @return a query result containing collection DTOs
     */
    public QueryResult<CollectionDto> getCollections(Query query, boolean getMinimalPointData) {
        // Loading and conversion share one transaction, so the entities' point and parent
        // associations are read while the entity manager is still open.
        List<CollectionDto> dtos = HibernateTransactionManager.executeAndReturn(em -> {
            List<CollectionDto> collectionDtos = new ArrayList<>();

            // Only "id" prefilter values go to the DAO as an ID list; other filters, sorting and
            // paging are applied later by Query.executeQuery. A null query or no ID prefilter
            // loads every collection.
            List<String> filterIds = query == null ? null : query.getAllowedPrefilterValues("id", String.class);
            List<CollectionEntity> collectionEntities;

            if (CollectionUtils.isNotEmpty(filterIds)) {
                collectionEntities = hibernateCollectionDao.findByIdList(filterIds, em);
            } else {
                collectionEntities = hibernateCollectionDao.find(em);
            }

            if (CollectionUtils.isNotEmpty(collectionEntities)) {
                // Component status and point values are fetched once per call and shared by every
                // collection converted below; the fetch is skipped when no collection was found.
                CachedValuesDto cachedValues = CachedValueService.getInstance().getCachedValues(new CachedValueService.CacheType[]{CachedValueService.CacheType.COMPONENT_STATUS, CachedValueService.CacheType.POINT_VALUE});

                for (CollectionEntity entity : collectionEntities) {
                    CollectionDto collectionDto = convertToDtoUsingCachedValues(entity, getMinimalPointData, cachedValues);
                    collectionDtos.add(collectionDto);
                }
            }
            return collectionDtos;
        });
        // Applies the query to the already converted DTOs in memory; the query may be null here,
        // as it is passed on unchanged.
        return Query.executeQuery(query, dtos);
    }

    /**
     * Gets a specific collection
     *
     * @param collectionId         the collection ID
     * @param getMinimalPointData  flag to indicate whether or not to return minimal point data for associated
     *                             input or output points
     * @return a collection DTO
     */
    public CollectionDto getCollection(String collectionId, boolean getMinimalPointData) {
        // Returns null when the DAO finds no entity, because convertToDto maps a null entity to
        // null.
        return HibernateTransactionManager.executeAndReturn(em -> getCollectionInTransaction(collectionId, getMinimalPointData, em));
    }

    public PointDto findPointInCollection(String collectionId, String pointName) {
        // Searches only output points, matching the name without regard to case and returning the
        // first match. It returns null when the collection is missing or nothing matches;
        // pointName must be non-null once there are output points.
        CollectionDto collectionDto = getCollection(collectionId, false);

        if (collectionDto != null && CollectionUtils.isNotEmpty(collectionDto.getOutputPoints())) {
            for (PointDto outputPointDto : collectionDto.getOutputPoints()) {
                if (pointName.equalsIgnoreCase(outputPointDto.getName())) {
                    return outputPointDto;
                }
            }
        }
        return null;
    }

    /**
     * Get collection sub-method
     *
     * @param collectionId          the collection ID
     * @param getMinimalPointData   flag to indicate whether or not to return minimal point data for associated
     *                              input or output points
     * @param em                    the entity manager
     * @return                      the collection DTO
     */
    CollectionDto getCollectionInTransaction(String collectionId, boolean getMinimalPointData, EntityManager em) {
        // The caller supplies the entity manager, so this lookup can run inside a larger
        // transaction such as one started by updateCollection.
        CollectionEntity collectionEntity = hibernateCollectionDao.findById(collectionId, em);
        return convertToDto(collectionEntity, getMinimalPointData);
    }


    /**
     * Get the input points of a particular collection
     *
     * @param collectionId  the collection ID
     * @param query         the query
     * @return              a query result containing input points
     */
    public QueryResult<PointDto> getInputPoints(String collectionId, Query query) {
        // An unknown ID is not reported as an error here: convertInputPointsToDtos yields null,
        // and that null list is what Query.executeQuery receives.
        List<PointDto> inputPointDtos = HibernateTransactionManager.executeAndReturn((em) -> {
            CollectionEntity collectionEntity = hibernateCollectionDao.findById(collectionId, em);
            return convertInputPointsToDtos(collectionEntity);
        });
        return Query.executeQuery(query, inputPointDtos);
    }


    /**
     * Update a collection with the changed input point associations
     *
     * @param collectionDto                 the collection DTO
     */
    public void addInputPointAssociations(CollectionDto collectionDto) {

        // An empty request is rejected, because the method only adds points; it never clears the
        // list.
        if (CollectionUtils.isEmpty(collectionDto.getInputPoints())) {
            throw new InvalidParameterException(MessageKeys.COLLECTION_MISSING_INPUT_POINTS, collectionDto.getId());
        }

        // Reloads the stored collection so the update below carries the complete input list.
        // Points already present are kept, and the request only appends.
        CollectionDto existingCollectionDto = getCollection(collectionDto.getId(), false);
        // Stored input IDs are collected so that points already associated are not added again.
        // For example, stored [a, b] plus request [b, c] gives [a, b, c].
        Set<String> existingInputPointIds = new HashSet<>(BeanMappingUtils.getIdsFromBaseDtoList(existingCollectionDto.getInputPoints()));

        // Makes sure there is a list to append to when the collection has no input points yet.
        if (existingCollectionDto.getInputPoints() == null) {
            existingCollectionDto.setInputPoints(new ArrayList<>());
        }

        for (PointDto patchInputPointDto : collectionDto.getInputPoints()) {
            if (!existingInputPointIds.contains(patchInputPointDto.getId())) {
                existingCollectionDto.getInputPoints().add(patchInputPointDto);
            }
        }

        // updateCollection replaces the input list with the one sent, so the full merged list is
        // sent to keep the existing associations.
        updateCollection(existingCollectionDto);
    }

    /**
     * Get the input and output points of a particular collection
     *
     * @param collectionId  the collection ID
     * @param query         the query
     * @return              a query result containing input and output points
     */
    public QueryResult<PointDto> getInputAndOutputPoints(String collectionId, Query query) {
        // Unlike getInputPoints, a missing collection raises EntityNotFoundException; the result
        // lists input points first, then output points, before the query is applied.
        List<PointDto> dtos = HibernateTransactionManager.executeAndReturn(em -> {
            List<PointDto> pointDtos = new ArrayList<>();

            CollectionEntity collectionEntity = hibernateCollectionDao.findById(collectionId, em);

            if (collectionEntity == null) {
                throw new com.fendenex.environet.evo.jaxrs.EntityNotFoundException("A collection with the ID '" + collectionId + "' was not found.");
            }

            // Each list may come back null, so each one is added only when present.
            List<PointDto> inputPoints = pointService.convertToDtoList(collectionEntity.getInputPoints(), false);
            List<PointDto> outputPoints = pointService.convertToDtoList(collectionEntity.getOutputPoints(), false);

            if (inputPoints != null) {
                pointDtos.addAll(inputPoints);
            }

            if (outputPoints != null) {
                pointDtos.addAll(outputPoints);
            }

            return pointDtos;
        });
        return Query.executeQuery(query, dtos);
    }



    /**
     * Remove input point associations with the specified collection
     *
     * @param collectionId  the collection ID
     * @param inputPointQuery the query
     * @return              a batch result DTO
     */
    public BatchResultDto removeInputPointAssociations(String collectionId, Query inputPointQuery) {
        // The public form collects an update failure into the batch result instead of throwing it.
        return removeInputPointAssociations(collectionId, inputPointQuery, false);
    }

    /**
     * rethrowOnFailure decides whether a failed update is thrown to the caller or recorded as an
     * error message in the result.
     */
    private BatchResultDto removeInputPointAssociations(String collectionId, Query inputPointQuery, boolean rethrowOnFailure) {
        BatchResultDto result = new BatchResultDto();

        // A missing collection is always thrown, whatever rethrowOnFailure says; the check runs in
        // its own transaction before the collection is loaded.
        if (!collectionExists(collectionId)) {
            throw new com.fendenex.environet.evo.jaxrs.EntityNotFoundException("A collection with the ID '" + collectionId + "' was not found.");
        }

        // A missing query or filter is rejected rather than treated as match-all.
        if (inputPointQuery == null || inputPointQuery.getFilter() == null) {
            throw new InvalidParameterException(MessageKeys.QUERY_NULL_FILTER);
        }

        // Minimal point data is enough here, since only point IDs decide what is removed.
        CollectionDto existingCollectionDto = getCollection(collectionId, true);
        // The filter is evaluated in memory against the collection's current input points, not
        // against the database.
        QueryResult<PointDto> matchedInputPointDtos = Query.executeQuery(inputPointQuery, existingCollectionDto.getInputPoints());
        result.setNumberMatched(matchedInputPointDtos.getTotalCount());

        List<String> matchedPointIds = BeanMappingUtils.getIdsFromBaseDtoList(matchedInputPointDtos.getResults());
        // Removes every input point whose ID the query matched; the remaining points keep their
        // order.
        existingCollectionDto.getInputPoints().removeIf(p -> matchedPointIds.contains(p.getId()));

        // numberProcessed is set only after the update succeeds; on a handled failure it stays
        // unset and the error is recorded instead.
        try {
            updateCollection(existingCollectionDto);
            result.setNumberProcessed(matchedInputPointDtos.getTotalCount());
        } catch(Exception e) {
            if (rethrowOnFailure) {
                throw e;
            }
            result.addErrorMessage(null, "Collection update failed.", e.getMessage());
        }

        return result;
    }

    /**
     * Remove an individual input point association with the specified collection
     *
     * @param collectionId  the collection ID
     * @param inputPointId  the input point ID
     */
    public void removeInputPointAssociation(String collectionId, String inputPointId) {
        // The single removal is expressed as an ID filter, so it follows the same batch path; an
        // update failure is thrown to the caller.
        Query query = new Query();
        query.addFilter(new Query.QueryEQFilter("id", inputPointId), Query.QueryGroupFilter.QueryGroupJunction.AND);

        // Passing true makes an update failure reach the caller as an exception.
        removeInputPointAssociations(collectionId, query, true);
    }

    /**
     * Update a collection
     *
     * @param collectionDto  the collection DTO
     *
     * @return               the updated collection DTO
     */
    public CollectionDto updateCollection(CollectionDto collectionDto) {
        // Both steps share one transaction. The collection is written first so the Niagara
        // conversion reads the updated entity through the same entity manager.
        return HibernateTransactionManager.executeAndReturn((em) -> {
            CollectionDto updatedDto = updateCollectionInTransaction(collectionDto, em);
            // Looks the collection up again by ID inside the same transaction, so it sees the
            // entity just updated.
            updateNiagaraComponentInTransaction(collectionDto.getId(), em);
            return updatedDto;
        });
    }

    /**
     * Update a collection
     *
     * @param collectionDto  the collection DTO
     * @param em             the entity manager
     *
     * @return               the updated collection DTO
     */
    public CollectionDto updateCollectionInTransaction(CollectionDto collectionDto, EntityManager em) {
        // On the write path a missing collection is an InvalidParameterException, whereas
        // getCollection returns null and getInputAndOutputPoints throws EntityNotFoundException.
        CollectionEntity collectionEntity = hibernateCollectionDao.findById(collectionDto.getId(), em);

        if (collectionEntity == null) {
            throw new InvalidParameterException(MessageKeys.COLLECTION_NOT_FOUND, collectionDto.getId());
        }

        // Validation runs before any field is copied, so a rejected request leaves the loaded
        // entity unchanged.
        validateCreateUpdate(collectionDto, collectionEntity, em);
        // The optimistic version check happens inside this call, before the point and tag lists
        // are rewritten.
        convertToExistingEntity(collectionDto, collectionEntity);

        hibernateCollectionDao.update(collectionEntity, em);
        // The returned DTO carries full point data.
        return convertToDto(collectionEntity, false);
    }

    /**
     * Update a niagara component for the specified collection
     *
     * @param collectionId   the collection ID
     * @param em             the entity manager
     */
    void updateNiagaraComponentInTransaction(String collectionId, EntityManager em) {
        // Parents are checked in a fixed order: device, rack, circuit, group, then tenant. The
        // first one present becomes the component, and the device is converted without its
        // circuits.
        CollectionEntity collectionEntity = hibernateCollectionDao.findById(collectionId, em);
        NiagaraComponentDto niagaraComponentDto;

        if (collectionEntity.getDevice() != null) {
            niagaraComponentDto = deviceService.convertToNiagaraComponentDtoWithoutCircuits(collectionEntity.getDevice());
        } else if (collectionEntity.getRack() != null) {
            niagaraComponentDto = rackService.convertToNiagaraComponentDto(collectionEntity.getRack());
        } else if (collectionEntity.getCircuit() != null) {
            niagaraComponentDto = circuitService.convertToNiagaraComponentDto(collectionEntity.getCircuit());
        } else if (collectionEntity.getGroup() != null) {
            niagaraComponentDto = groupService.convertToNiagaraComponentDto(collectionEntity.getGroup());
        } else if (collectionEntity.getTenant() != null) {
            niagaraComponentDto = tenantService.convertToNiagaraComponent(collectionEntity.getTenant());
        } else {
            // A collection with no parent raises an exception before Niagara is contacted.
            throw new InvalidParameterException(MessageKeys.COLLECTION_MISSING_PARENT, collectionEntity.getId());
        }

        niagaraComponentService.updateNiagaraComponent(niagaraComponentDto);
    }

    /**
     * Moves the given output points under destinationCollection. Names must stay unique among the
     * destination's output points, and all moved points must come from one source collection. The
     * destination is persisted only when at least one point was moved.
     */
    void updatePointsParentInTransaction(List<PointEntity> outputPointEntities,
                                     CollectionEntity destinationCollection,
                                     EntityManager em) {
        CollectionEntity sourceCollection = null;
        if (CollectionUtils.isNotEmpty(outputPointEntities)) {
            // Seeded with the destination's current output names, so a clash with an existing
            // point and a clash between two moved points are both caught.
            Set<String> outputPointNames = new HashSet<>();
            if (CollectionUtils.isNotEmpty(destinationCollection.getOutputPoints())) {
                destinationCollection.getOutputPoints().forEach(pointEntity -> outputPointNames.add(pointEntity.getName()));
            }

            for (PointEntity pointEntity : outputPointEntities) {
                // For example, if the destination already has a point named "Total", moving
                // another "Total" throws. An exception partway through leaves the points before it
                // already moved in memory.
                if (outputPointNames.contains(pointEntity.getName())) {
                    throw new InvalidParameterException(MessageKeys.COLLECTION_DUPLICATE_POINT_NAME, pointEntity.getName());
                }
                outputPointNames.add(pointEntity.getName());

                // The first point fixes the source collection; every later point must belong to a
                // collection with the same ID.
                if (sourceCollection == null) {
                    sourceCollection = pointEntity.getCollection();
                } else if (!sourceCollection.getId().equals(pointEntity.getCollection().getId())) {
                    throw new InvalidParameterException(MessageKeys.COLLECTION_POINT_DIFFERENT_SOURCE);
                }

                if (destinationCollection.getOutputPoints() == null) {
                    destinationCollection.setOutputPoints(new ArrayList<>());
                }
                destinationCollection.getOutputPoints().add(pointEntity);
                // The point's back-reference is switched to the destination so that both sides of
                // the association agree.
                pointEntity.setCollection(destinationCollection);
            }
        }
        // sourceCollection is non-null only when the loop ran at least once, so an empty or null
        // list writes nothing.
        if (sourceCollection != null) {
            hibernateCollectionDao.update(destinationCollection, em);
        }
    }







    /**
     * Convert a collection DTO into an existing collection entity
     *
     * @param collectionDto     the collection DTO
     * @param collectionEntity  the collection entity to update
     */
    public void convertToExistingEntity(CollectionDto collectionDto, CollectionEntity collectionEntity) {
        // A null DTO leaves the entity untouched.
        if (collectionDto != null) {
            // Runs before any change, so a DTO with an old version is rejected without modifying
            // the entity.
            OptimisticLockingHelper.validateVersion(collectionDto, collectionEntity);

            BeanMappingUtils.setDefaultUpdatedFields(collectionEntity);

            // Outputs must be converted before tags, because tags given by name are resolved
            // against the entity's output points after the merge, including points created in this
            // update.
            convertInputPointsToExistingEntityList(collectionDto, collectionEntity);
            convertOutputPointsToExistingEntityList(collectionDto, collectionEntity);
            convertCollectionTagsToExistingEntity(collectionDto, collectionEntity);
        }
    }

    /**
     * Convert an input point list to an existing entity
     *
     * @param collectionDto     the collection DTO obtained via API request
     * @param collectionEntity  the collection entity
     */
    private void convertInputPointsToExistingEntityList(CollectionDto collectionDto,
                                                        CollectionEntity collectionEntity) {
        // Input points are replaced wholesale. The entity's list is cleared in place, so a DTO
        // without inputs leaves an existing list empty, and a fresh list is attached only when
        // there is something to add.
        List<PointEntity> inputPointEntityList = collectionEntity.getInputPoints() != null ? collectionEntity.getInputPoints() : new ArrayList<>();
        inputPointEntityList.clear();

        if (CollectionUtils.isNotEmpty(collectionDto.getInputPoints())) {
            collectionEntity.setInputPoints(inputPointEntityList);

            for (PointDto inputPointDto : collectionDto.getInputPoints()) {
                // Only an ID-bearing transient reference is stored; the point itself is not loaded
                // or changed. Validation has already checked that each ID exists.
                inputPointEntityList.add(BeanMappingUtils.getTransientEntity(PointEntity.class, inputPointDto.getId()));
            }
        }
    }

    /**
     * Convert an output point list to an existing entity
     *
     * @param collectionDto           the collection DTO obtained via API request
     * @param collectionEntity        the collection entity to update
     */
    private void convertOutputPointsToExistingEntityList(CollectionDto collectionDto,
                                                         CollectionEntity collectionEntity) {
        // Output points are merged by ID. For example, stored {p1, p2} and DTO [p1 changed, new X]
        // give [p1 updated, X], and p2 is dropped from the list because the DTO omits it.
        List<PointEntity> outputPointEntityList = collectionEntity.getOutputPoints() != null ? collectionEntity.getOutputPoints() : new ArrayList<>();
        Map<String, PointEntity> existingPointEntityMap = new HashMap<>();
        // Existing entities are captured by ID before the list is cleared, so they can be updated
        // in place and added back.
        outputPointEntityList.forEach(pointEntity -> existingPointEntityMap.put(pointEntity.getId(), pointEntity));
        outputPointEntityList.clear();

        if (CollectionUtils.isNotEmpty(collectionDto.getOutputPoints())) {
            collectionEntity.setOutputPoints(outputPointEntityList);

            for (PointDto outputPointDto : collectionDto.getOutputPoints()) {
                if (StringUtils.isNullOrBlank(outputPointDto.getId())) {
                    // A new point
                    outputPointEntityList.add(pointService.convertToNewEntity(outputPointDto, collectionEntity));
                } else if (existingPointEntityMap.containsKey(outputPointDto.getId())) {
                    // An existing point
                    pointService.convertToExistingEntity(outputPointDto, existingPointEntityMap.get(outputPointDto.getId()));
                    // The existing managed entity is added back, so it keeps its identity.
                    outputPointEntityList.add(existingPointEntityMap.get(outputPointDto.getId()));
                } else {
                    // A point with an invalid id
                    throw new InvalidParameterException(MessageKeys.COLLECTION_POINT_DOES_NOT_BELONG, outputPointDto.getId());
                }
            }
        }
    }

    /**
     * Converts provided Collection Tags to existing tags
     *
     * @param collectionDto     the collection DTO obtained via API request
     * @param collectionEntity  the collection entity to update
     */
    private void convertCollectionTagsToExistingEntity(CollectionDto collectionDto, CollectionEntity collectionEntity) {
        // Tags are rebuilt from the DTO. A tag with a point ID becomes a transient reference; a
        // tag with only a name is matched against the merged output points. A name without a match
        // is skipped silently here, since validation rejects that case on the update path.
        List<CollectionEntity.CollectionTag> collectionTagEntityList = collectionEntity.getTaggedPoints() != null ? collectionEntity.getTaggedPoints() : new ArrayList<>();
        collectionTagEntityList.clear();

        Map<String, PointEntity> outputPointNameMap = new HashMap<>();
        if (CollectionUtils.isNotEmpty(collectionEntity.getOutputPoints())) {
            collectionEntity.getOutputPoints().forEach(pointEntity -> outputPointNameMap.put(pointEntity.getName(), pointEntity));
        }

        if (CollectionUtils.isNotEmpty(collectionDto.getTaggedPoints())) {
            collectionEntity.setTaggedPoints(collectionTagEntityList);

            for (CollectionDto.CollectionTagDto collectionTagDto : collectionDto.getTaggedPoints()) {
                CollectionEntity.CollectionTag collectionTag = new CollectionEntity.CollectionTag();
                collectionTag.setTagType(collectionTagDto.getTagType());
                collectionTag.setTag(collectionTagDto.getTag());

                // Depends on validateCreateUpdate having rejected tags without a point. When both
                // an ID and a name are given, the ID wins, as it does in validation.
                if (! StringUtils.isNullOrBlank(collectionTagDto.getPoint().getId())) {
                    // Tag provided by ID
                    collectionTag.setPoint(BeanMappingUtils.getTransientEntity(PointEntity.class, collectionTagDto.getPoint().getId()));
                    collectionTagEntityList.add(collectionTag);
                } else {
                    // Tag provided by Name
                    if (outputPointNameMap.containsKey(collectionTagDto.getPoint().getName())) {
                        collectionTag.setPoint(outputPointNameMap.get(collectionTagDto.getPoint().getName()));
                        collectionTagEntityList.add(collectionTag);
                    }
                }
            }
        }
    }

    /**
     * Convert input point list to DTOs
     *
     * @param collectionEntity the collection entity
     * @return input point dto list
     */
    private List<PointDto> convertInputPointsToDtos(CollectionEntity collectionEntity) {
        // Gives null, not an empty list, for a missing collection or one without input points.
        List<PointDto> inputPointDtos = null;

        if (collectionEntity != null && collectionEntity.getInputPoints() != null) {
            inputPointDtos = pointService.convertToDtoList(collectionEntity.getInputPoints(), false);
        }
        return inputPointDtos;
    }


    /**
     * Convert a collection entity to a collection DTO
     *
     * @param collectionEntity     the collection entity
     * @param getMinimalPointData  flag to indicate whether or not to return minimal point data for associated
     *                             input or output points
     *
     * @return collection DTO
     */
    public CollectionDto convertToDto(CollectionEntity collectionEntity, boolean getMinimalPointData) {
        // With no cached values the parent conversion gets null for them and does not use shared
        // values.
        return convertToDtoUsingCachedValues(collectionEntity, getMinimalPointData, null);
    }

    /**
     * Convert a collection entity to a collection DTO using cached values, if supplied
     *
     * @param collectionEntity          the collection entity
     * @param getMinimalPointData       flag to indicate whether or not to return minimal point data for associated
     *                                  input or output points
     * @param cachedValues              the cached values to use for current status and point values
     *
     * @return collection DTO
     */
    public CollectionDto convertToDtoUsingCachedValues(CollectionEntity collectionEntity, boolean getMinimalPointData, CachedValuesDto cachedValues) {
        // Returns null for a null entity. Only the first parent found is set, in the order device,
        // circuit, rack, group, tenant; this differs from the Niagara update order.
        CollectionDto collectionDto = null;
        if (collectionEntity != null) {
            collectionDto = new CollectionDto();
            BeanMappingUtils.convertBaseEntityToBaseDto(collectionEntity, collectionDto);
            collectionDto.setInputPoints(pointService.convertToDtoList(collectionEntity.getInputPoints(), getMinimalPointData));
            collectionDto.setOutputPoints(pointService.convertToDtoList(collectionEntity.getOutputPoints(), getMinimalPointData));

            if (collectionEntity.getDevice() != null) {
                // Each parent is converted in its minimal form, using the shared cached values
                // when they were supplied.
                collectionDto.setDevice(deviceService.convertToDtoUsingCachedValues(collectionEntity.getDevice(), true, cachedValues));
            } else if (collectionEntity.getCircuit() != null) {
                collectionDto.setCircuit(circuitService.convertToDtoUsingCachedValues(collectionEntity.getCircuit(), true, null, cachedValues));
            } else if (collectionEntity.getRack() != null) {
                collectionDto.setRack(rackService.convertToDtoUsingCachedValues(collectionEntity.getRack(), true, cachedValues));
            } else if (collectionEntity.getGroup() != null) {
                collectionDto.setGroup(groupService.convertToDtoUsingCachedValues(collectionEntity.getGroup(), true, cachedValues));
            } else if (collectionEntity.getTenant() != null) {
                collectionDto.setTenant(tenantService.convertToDtoUsingCachedValues(collectionEntity.getTenant(), true, cachedValues));
            }

            // Tag points are always converted with minimal data, regardless of
            // getMinimalPointData.
            collectionDto.setTaggedPoints(convertCollectionTagsToDto(collectionEntity.getTaggedPoints()));
        }
        return collectionDto;
    }

    /**
     * Converts a list of collection tag entities to DTOs
     *
     * @param collectionTags the collection tag entities
     * @return the collection tag DTOs
     */
    private List<CollectionDto.CollectionTagDto> convertCollectionTagsToDto(List<CollectionEntity.CollectionTag> collectionTags) {
        // Null, not an empty list, is returned when there are no tags.
        List<CollectionDto.CollectionTagDto> collectionTagDtos = null;

        if (CollectionUtils.isNotEmpty(collectionTags)) {
            collectionTagDtos = new ArrayList<>();
            for (CollectionEntity.CollectionTag collectionTag: collectionTags) {
                CollectionDto.CollectionTagDto collectionTagDto = new CollectionDto.CollectionTagDto();
                collectionTagDto.setTagType(collectionTag.getTagType());
                collectionTagDto.setTag(collectionTag.getTag());
                collectionTagDto.setPoint(pointService.convertToDto(collectionTag.getPoint(), true));
                collectionTagDtos.add(collectionTagDto);
            }
        }
        return collectionTagDtos;
    }

    /**
     * Validate the collection DTO to be created or updated
     *
     * @param collectionDto     the collection DTO obtained via API request
     * @param collectionEntity  the collection entity to update
     * @param em                the entity manager
     */
    private void validateCreateUpdate(CollectionDto collectionDto, CollectionEntity collectionEntity, EntityManager em) {

        if (collectionDto != null) {
            // Maps the stored output points by ID, so each DTO output point is checked against its
            // existing entity, or against null when it is new or its ID is unknown.
            Map<String, PointEntity> pointIdMap = new HashMap<>();

            // Cache the existing point ids
            if (collectionEntity != null && CollectionUtils.isNotEmpty(collectionEntity.getOutputPoints())) {
                collectionEntity.getOutputPoints().forEach(pointEntity -> pointIdMap.put(pointEntity.getId(), pointEntity));
            }

            Map<String, PointDto> outputPointDtoMap = new HashMap<>();
            Set<String> outputPointNames = new HashSet<>();
            // Validate output points
            if (CollectionUtils.isNotEmpty(collectionDto.getOutputPoints())) {
                for (PointDto outputPointDto : collectionDto.getOutputPoints()) {
                    // Each output point is validated by the point service before the
                    // collection-level checks below.
                    pointService.validateCreateUpdate(outputPointDto, pointIdMap.get(outputPointDto.getId()), em);

                    // Set.add returns false for a repeated name, so two outputs named "Total" in
                    // one request are rejected.
                    if (! outputPointNames.add(outputPointDto.getName())) {
                        throw new InvalidParameterException(MessageKeys.COLLECTION_DUPLICATE_POINT_NAME, outputPointDto.getName());
                    }

                    // Only outputs with an ID are recorded, for the input-versus-output check
                    // below.
                    if (! StringUtils.isNullOrBlank(outputPointDto.getId())) {
                        outputPointDtoMap.put(outputPointDto.getId(), outputPointDto);
                    }
                }
            }

            // Validate input points
            if (CollectionUtils.isNotEmpty(collectionDto.getInputPoints())) {
                Set<String> inputPointIds = new HashSet<>();
                for (PointDto inputPointDto : collectionDto.getInputPoints()) {
                    // Only a null ID is rejected here; a blank ID passes on to the existence
                    // check.
                    if (inputPointDto.getId() == null) {
                        throw new InvalidParameterException(MessageKeys.COLLECTION_MISSING_POINT_ID);
                    }

                    // The same input point cannot be listed twice.
                    if (! inputPointIds.add(inputPointDto.getId())) {
                        throw new InvalidParameterException(MessageKeys.COLLECTION_DUPLICATE_POINT_ID, inputPointDto.getId());
                    }

                    // An input point should not be point of an output point
                    if (outputPointDtoMap.containsKey(inputPointDto.getId())) {
                        throw new InvalidParameterException(MessageKeys.COLLECTION_INPUT_REFERS_OUTPUT, inputPointDto.getId());
                    }

                    // And input point should already exist in the database
                    if (! pointService.pointExistsInTransaction(inputPointDto.getId(), em)) {
                        // Existence is checked through the current transaction's entity manager.
                        throw new com.fendenex.environet.evo.jaxrs.EntityNotFoundException("Collection input point with the ID '" + inputPointDto.getId() + "' was not found.");
                    }
                }
            }

            // Validate tagged points
            if (CollectionUtils.isNotEmpty(collectionDto.getTaggedPoints())) {
                for (CollectionDto.CollectionTagDto collectionTagDto : collectionDto.getTaggedPoints()) {
                    // TagType is mandatory
                    if (collectionTagDto.getTagType() == null) {
                        throw new InvalidParameterException(MessageKeys.COLLECTION_TAG_MISSING_TYPE);
                    }

                    // Tag is mandatory
                    if (StringUtils.isNullOrBlank(collectionTagDto.getTag())) {
                        throw new InvalidParameterException(MessageKeys.COLLECTION_TAG_MISSING_VALUE);
                    }

                    // Either point id or point name should be provided
                    if (collectionTagDto.getPoint() == null) {
                        throw new InvalidParameterException(MessageKeys.COLLECTION_TAG_MISSING_POINT, collectionTagDto.getTag());
                    }
                    // A point reference must give at least an ID or a name.
                    if (StringUtils.isNullOrBlank(collectionTagDto.getPoint().getId())
                            && StringUtils.isNullOrBlank(collectionTagDto.getPoint().getName())) {
                        throw new InvalidParameterException(MessageKeys.COLLECTION_TAG_MISSING_POINT, collectionTagDto.getTag());
                    }

                    // The ID is preferred when both are given. An ID may name any existing point,
                    // while a name must be one of the output point names in this request.
                    if (! StringUtils.isNullOrBlank(collectionTagDto.getPoint().getId())) {
                        // Validate PointID exists
                        if (! pointService.pointExistsInTransaction(collectionTagDto.getPoint().getId(), em)) {
                            throw new InvalidParameterException(MessageKeys.POINT_ID_NOT_FOUND, collectionTagDto.getPoint().getId());
                        }
                    } else {
                        // Validate PointName is included in Collection Output points
                        if (! outputPointNames.contains(collectionTagDto.getPoint().getName())) {
                            throw new InvalidParameterException(MessageKeys.POINT_NAME_NOT_FOUND, collectionTagDto.getPoint().getName());
                        }
                    }
                }
            }
        }
    }

    /**
     * Tests an collection formula without updating any data
     *
     * @param collectionId  the collection ID
     * @param formula       the formula
     *
     * @return result of the formula
     */
    public FormulaTestResultDto testCollectionFormula(String collectionId, String pointId, String formula, PointType type, Integer precision) {

        // The formula and the point type are required. The collection is loaded only to confirm
        // that it exists, and pointId is passed on without a check here.
        if (StringUtils.isNullOrBlank(formula)) {
            throw new InvalidParameterException(MessageKeys.FORMULA_NULL_DEFINITION);
        }

        if (type == null) {
            throw new InvalidParameterException(MessageKeys.FORMULA_MISSING_TYPE);
        }

        CollectionDto collection = getCollection(collectionId, true);

        if (collection == null) {
            throw new InvalidParameterException(MessageKeys.COLLECTION_NOT_FOUND, collectionId);
        }

        // A missing precision defaults to 1 before the test is handed to Niagara together with the
        // type's enum name.
        precision = precision != null ? precision: 1;

        return niagaraComponentService.testComponentFormula(collectionId, pointId, formula, type.name(), precision);
    }

    /**
     * Returns tag to point for tags of the given type, or an empty map when the type is null or
     * there are no tags. Collectors.toMap throws IllegalStateException if two tags of that type
     * share a tag name.
     */
    public Map<String, PointEntity> getCollectionTagPointEntityMap(CollectionEntity collectionEntity, CollectionTagType tagType){
        Map<String, PointEntity> taggedPointMap = new HashMap<>();
        if(tagType != null && CollectionUtils.isNotEmpty(collectionEntity.getTaggedPoints())){
            taggedPointMap = collectionEntity.getTaggedPoints()
                    .stream()
                        .filter(tag -> tag.getTagType().equals(tagType))
                        .collect(Collectors.toMap(CollectionEntity.CollectionTag::getTag, CollectionEntity.CollectionTag::getPoint));
        }

        return taggedPointMap;
    }

    public Map<String, PointDto> getCollectionTagPointMap(CollectionEntity collectionEntity, CollectionTagType tagType, boolean getMinimalData, CachedValuesDto cachedValues){
        // Wraps the single type in a one-element set, so the multi-type form below does the work.
        return getCollectionsTagPointMap(collectionEntity, Collections.singleton(tagType), getMinimalData, cachedValues);
    }

    /**
     * Converts the points of tags whose type is in the set, using the cached values when supplied.
     * Unlike the entity map above, a repeated tag name silently replaces the earlier entry.
     */
    public Map<String, PointDto> getCollectionsTagPointMap(CollectionEntity collectionEntity, Set<CollectionTagType> tagsType, boolean getMinimalData, CachedValuesDto cachedValues){
        Map<String, PointDto> taggedPointDtoMap = new HashMap<>();
        if(CollectionUtils.isNotEmpty(tagsType) && CollectionUtils.isNotEmpty(collectionEntity.getTaggedPoints())){
            for(CollectionEntity.CollectionTag collectionTag : collectionEntity.getTaggedPoints()){
                if(tagsType.contains(collectionTag.getTagType())){
                    taggedPointDtoMap.put(collectionTag.getTag(), pointService.convertToDtoUsingCachedValues(collectionTag.getPoint(), getMinimalData, null, cachedValues));
                }
            }
        }

        return taggedPointDtoMap;
    }

    public Map<String, PointDto> getCollectionTagPointMap(CollectionDto collectionDto, CollectionTagType tagType){
        Map<String, PointDto> taggedPointEntityMap = new HashMap<>();
        if(tagType != null && CollectionUtils.isNotEmpty(collectionDto.getTaggedPoints())){
            for(CollectionDto.CollectionTagDto collectionTag : collectionDto.getTaggedPoints()){
                // Enum types are compared by identity; the points are returned as the DTO's own
                // instances, not copies.
                if(tagType == collectionTag.getTagType()){
                    taggedPointEntityMap.put(collectionTag.getTag(), collectionTag.getPoint());
                }
            }
        }

        return taggedPointEntityMap;
    }

    /**
     * Builds one KPI tag per non-null point (KPI1 to KPI3) and replaces every KPI tag on the
     * collection. With kpi1 and kpi3 set, the result is KPI1 and KPI3 only; with all three null,
     * the KPI tags are simply removed.
     */
    public void tagKpiPointEntities(CollectionEntity collection, PointEntity kpi1, PointEntity kpi2, PointEntity kpi3) {

        List<CollectionEntity.CollectionTag> kpiTags = new ArrayList<>();

        if(kpi1 != null) {
            kpiTags.add(createCollectionTagEntity(CollectionTagType.KPI, kpi1, KpiTag.KPI1.name()));
        }

        if(kpi2 != null) {
            kpiTags.add(createCollectionTagEntity(CollectionTagType.KPI, kpi2, KpiTag.KPI2.name()));
        }

        if(kpi3 != null) {
            kpiTags.add(createCollectionTagEntity(CollectionTagType.KPI, kpi3, KpiTag.KPI3.name()));
        }

        replaceCollectionTagsByType(collection, CollectionTagType.KPI, kpiTags);
    }

    /**
     * DTO form of the KPI replacement; each tag points to a new PointEntity that carries only the
     * DTO's ID.
     */
    public void convertPointDtosToCollectionKpiEntities(CollectionEntity collectionEntity, PointDto kpiPoint1, PointDto kpiPoint2, PointDto kpiPoint3) {
        List<CollectionEntity.CollectionTag> kpiCollectionTags = new ArrayList<>();

        if (kpiPoint1 != null || kpiPoint2 != null || kpiPoint3 != null) {
            if (kpiPoint1 != null) {
                kpiCollectionTags.add(convertPointDtoToCollectionTagEntity(CollectionTagType.KPI, KpiTag.KPI1.name(), kpiPoint1));
            }

            if (kpiPoint2 != null) {
                kpiCollectionTags.add(convertPointDtoToCollectionTagEntity(CollectionTagType.KPI, KpiTag.KPI2.name(), kpiPoint2));
            }

            if (kpiPoint3 != null) {
                kpiCollectionTags.add(convertPointDtoToCollectionTagEntity(CollectionTagType.KPI, KpiTag.KPI3.name(), kpiPoint3));
            }
        }

        replaceCollectionTagsByType(collectionEntity, CollectionTagType.KPI, kpiCollectionTags);
    }

    /**
     * Remove all collection tags of CollectionTagType provided and add Collection Tags provided
     *
     * @param collectionEntity the collection entity
     * @param tagType the tag type
     * @param collectionTags the collection tags
     */
    public void replaceCollectionTagsByType(CollectionEntity collectionEntity, CollectionTagType tagType, List<CollectionEntity.CollectionTag> collectionTags) {
        // Tags of the given type are removed first. If there are no new tags, the result is
        // removal only, and an entity without a tag list is left as it was.
        List<CollectionEntity.CollectionTag> collectionTagList = collectionEntity.getTaggedPoints() != null ? collectionEntity.getTaggedPoints() : new ArrayList<>();
        collectionTagList.removeIf(collectionTag -> tagType == collectionTag.getTagType());

        if(CollectionUtils.isNotEmpty(collectionTags)){
            collectionEntity.setTaggedPoints(collectionTagList);
            // Removes null entries from the caller's list itself, so the list must be mutable.
            // Nulls come from convertPointDtoToCollectionTagEntity when the tag or point is
            // missing.
            collectionTags.removeIf(Objects::isNull);
            collectionTagList.addAll(collectionTags);
        }
    }

    /**
     * Remove all Collection Tags of CollectionTagType provided and add Collection Tag Dtos provided
     *
     * @param collectionDto the collection DTO
     * @param tagType the tag type
     * @param collectionTagDtos the collection tag DTOs
     */
    void replaceCollectionTagsByType(CollectionDto collectionDto, CollectionTagType tagType, List<CollectionDto.CollectionTagDto> collectionTagDtos) {
        // Same removal and addition as above, applied to the DTO's tag list.
        List<CollectionDto.CollectionTagDto> collectionTagList = collectionDto.getTaggedPoints() != null ? collectionDto.getTaggedPoints() : new ArrayList<>();
        collectionTagList.removeIf(collectionTag -> tagType == collectionTag.getTagType());

        if(CollectionUtils.isNotEmpty(collectionTagDtos)){
            collectionDto.setTaggedPoints(collectionTagList);
            // The caller's list is again changed in place to drop null entries.
            collectionTagDtos.removeIf(Objects::isNull);
            collectionTagList.addAll(collectionTagDtos);
        }
    }

    /**
     * Returns null when the tag is blank or the point is null. Otherwise the tag points to a new
     * PointEntity that holds only the point's ID.
     */
    public CollectionEntity.CollectionTag convertPointDtoToCollectionTagEntity(CollectionTagType tagType, String tag, PointDto pointDto) {
        CollectionEntity.CollectionTag collectionTag = null;
        if (! StringUtils.isNullOrBlank(tag) && pointDto != null) {
            collectionTag = new CollectionEntity.CollectionTag();
            collectionTag.setTagType(tagType);
            collectionTag.setTag(tag);
            collectionTag.setPoint(new PointEntity());
            collectionTag.getPoint().setId(pointDto.getId());
        }

        return collectionTag;
    }

    /**
     * Persists the entity as it is, with no validation, version check or Niagara update, unlike
     * the DTO overload.
     */
    public void updateCollectionInTransaction(CollectionEntity collectionEntity, EntityManager em) {
        hibernateCollectionDao.update(collectionEntity, em);
    }

    public CollectionDto.CollectionTagDto createCollectionTagDto(CollectionTagType tagType, PointDto pointDto, String tag){
        CollectionDto.CollectionTagDto collectionTagDto = new CollectionDto.CollectionTagDto();
        collectionTagDto.setTagType(tagType);
        collectionTagDto.setTag(tag);
        collectionTagDto.setPoint(pointDto);
        return  collectionTagDto;
    }

    CollectionEntity.CollectionTag createCollectionTagEntity(CollectionTagType tagType, PointEntity point, String tag) {
        CollectionEntity.CollectionTag collectionTag = new CollectionEntity.CollectionTag();
        collectionTag.setPoint(point);
        collectionTag.setTag(tag);
        collectionTag.setTagType(tagType);
        return collectionTag;
    }

    /**
     * Creates a numeric system point and appends it to both caller-owned lists. The tag and the
     * output list hold the same PointDto instance, so the tag refers to the point created with it.
     */
    public PointDto createTaggedSystemPoint(String formula, String pointName, String tagName, List<CollectionDto.CollectionTagDto> tags, List<PointDto> outputPoints, CollectionTagType tagType) {
        PointDto taggedPoint = pointService.createSystemPointDto(pointName, formula, PointType.NUMERIC);
        tags.add(createCollectionTagDto(tagType, taggedPoint, tagName));
        outputPoints.add(taggedPoint);
        return taggedPoint;
    }

    /**
     * Constructor
     */
    public CollectionService(HibernateCollectionDao hibernateCollectionDao, NiagaraComponentService niagaraComponentService, @Lazy CircuitService circuitService, @Lazy DeviceService deviceService, @Lazy GroupService groupService, @Lazy PointService pointService, @Lazy RackService rackService, @Lazy TenantService tenantService) {
        // The lazy parameters are stored as the proxies Spring supplies.
        this.hibernateCollectionDao = hibernateCollectionDao;
        this.niagaraComponentService = niagaraComponentService;
        this.circuitService = circuitService;
        this.deviceService = deviceService;
        this.groupService = groupService;
        this.pointService = pointService;
        this.rackService = rackService;
        this.tenantService = tenantService;
    }
}
