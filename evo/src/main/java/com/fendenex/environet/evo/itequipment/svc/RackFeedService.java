/*
 * Manages rack feeds: it creates, lists, finds or creates, updates and deletes them, and each
 * public operation except convertToDto runs inside a HibernateTransactionManager transaction whose
 * EntityManager is passed down to the DAO. Incoming DTOs go through validateCreateUpdate, which
 * requires a non-blank, unique name, before convertToNewEntity or convertToExistingEntity copy the
 * name and stamp audit and version data onto the entity. Results are mapped back with
 * convertToDto. A rename is pushed to circuit associations in the same transaction, and a feed
 * with circuits cannot be deleted.
 */
package com.fendenex.environet.evo.itequipment.svc;

import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.data.HibernateTransactionManager;
import com.fendenex.environet.evo.facilities.data.HibernateRackFeedDao;
import com.fendenex.environet.evo.facilities.data.entity.RackFeedEntity;
import com.fendenex.environet.evo.facilities.svc.RackCircuitAssociationService;
import com.fendenex.environet.evo.itequipment.jaxrs.dto.RackFeedDto;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;
import com.fendenex.environet.evo.svc.BeanMappingUtils;
import com.fendenex.environet.evo.svc.OptimisticLockingHelper;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.stereotype.Service;

@Service
public class RackFeedService {

    private final HibernateRackFeedDao hibernateRackFeedDao;
    /**
     * Used only by updateFeed, to carry a feed rename over to circuit associations.
     */
    private final RackCircuitAssociationService rackCircuitAssociationService;

    /**
     * Validation gets no existing entity, so any feed that already holds the name is rejected as a
     * duplicate.
     */
    public RackFeedDto createFeed(RackFeedDto rackFeedDto) {
        return HibernateTransactionManager.executeAndReturn(em -> {
            validateCreateUpdate(rackFeedDto, null, em);
            RackFeedEntity rackFeedEntity = convertToNewEntity(rackFeedDto);
            hibernateRackFeedDao.create(rackFeedEntity, em);
            return convertToDto(rackFeedEntity);
        });
    }

    /**
     * Every feed is loaded and converted, and Query.executeQuery then applies the query to that
     * list in memory; a null or empty DAO result gives it an empty list.
     */
    public QueryResult<RackFeedDto> getFeeds(Query query) {
        return HibernateTransactionManager.executeAndReturn(em -> {
            List<RackFeedDto> rackFeedDtos = new ArrayList<>();
            List<RackFeedEntity> rackFeedEntities = hibernateRackFeedDao.find(em);
            if (rackFeedEntities != null && !rackFeedEntities.isEmpty()) {
                for (RackFeedEntity entity : rackFeedEntities) {
                    RackFeedDto rackFeedDto = convertToDto(entity);
                    rackFeedDtos.add(rackFeedDto);
                }
            }
            return Query.executeQuery(query, rackFeedDtos);
        });
    }

    public RackFeedDto findOrCreateFeedFromDto(RackFeedDto rackFeedDto) {

        // Both checks run before any transaction is opened.
        if (rackFeedDto == null) {
            throw new InvalidParameterException(MessageKeys.RACK_FEED_NULL_DEFINITION);
        }

        if (StringUtils.isNullOrBlank(rackFeedDto.getId()) && StringUtils.isNullOrBlank(rackFeedDto.getName())) {
            throw new InvalidParameterException(MessageKeys.RACK_FEED_MISSING_NAME_AND_ID);
        }

        return HibernateTransactionManager.executeAndReturn(em -> {
            RackFeedEntity rackFeedEntity;
            // An id wins over a name: an unknown id is not created, and it yields null through
            // convertToDto. With only a name, a miss creates a new feed; for example, a blank id
            // and the name "A" with no feed "A" creates feed "A".
            if (!StringUtils.isNullOrBlank(rackFeedDto.getId())) {
                rackFeedEntity = hibernateRackFeedDao.findById(rackFeedDto.getId(), em);
            } else {
                rackFeedEntity = hibernateRackFeedDao.findByName(rackFeedDto.getName(), em);
                if (rackFeedEntity == null) {
                    validateCreateUpdate(rackFeedDto, null, em);
                    rackFeedEntity = convertToNewEntity(rackFeedDto);
                    hibernateRackFeedDao.create(rackFeedEntity, em);
                }
            }
            return convertToDto(rackFeedEntity);
        });
    }

    public RackFeedDto updateFeed(RackFeedDto rackFeedDto) {
        return HibernateTransactionManager.executeAndReturn(em -> {
            // Unlike in findOrCreateFeedFromDto, this null check runs inside the transaction.
            if (rackFeedDto == null) {
                throw new InvalidParameterException(MessageKeys.RACK_FEED_NULL_DEFINITION);
            }

            RackFeedEntity rackFeedEntity = hibernateRackFeedDao.findById(rackFeedDto.getId(), em);

            if (rackFeedEntity == null) {
                throw new InvalidParameterException(MessageKeys.GENERAL_RECORD_NOT_FOUND, rackFeedDto.getId());
            }

            // Captured before convertToExistingEntity overwrites the name, so the rename check
            // below can compare the old name with the new one.
            String oldFeedName = rackFeedEntity.getName();

            // Passing the loaded entity lets a feed keep its own name, because a name match is
            // ignored when the ids are equal.
            validateCreateUpdate(rackFeedDto, rackFeedEntity, em);

            convertToExistingEntity(rackFeedDto, rackFeedEntity);
            hibernateRackFeedDao.update(rackFeedEntity, em);

            // Circuit associations are renamed only when the name actually changed, and in the
            // same transaction as the feed update.
            if (!oldFeedName.equals(rackFeedEntity.getName())) {
                rackCircuitAssociationService.renameRackFeed(rackFeedEntity, oldFeedName, em);
            }

            return convertToDto(rackFeedEntity);
        });

    }

    /**
     * Deleting an unknown id does nothing, and a feed that still has circuits is refused instead
     * of deleted.
     */
    public void deleteFeed(String id) {
        HibernateTransactionManager.execute(em -> {
            RackFeedEntity rackFeedEntity = hibernateRackFeedDao.findById(id, em);
            if (rackFeedEntity != null) {
                if (CollectionUtils.isNotEmpty(rackFeedEntity.getCircuits())) {
                    throw new InvalidParameterException(MessageKeys.RACK_FEED_DELETE_CIRCUIT_STILL_ASSOCIATED);
                }
                hibernateRackFeedDao.delete(id, em);
            }
        });
    }

    /**
     * Returns null for a null entity; otherwise it copies the base fields through BeanMappingUtils
     * and then the name.
     */
    public RackFeedDto convertToDto(RackFeedEntity rackFeedEntity) {
        RackFeedDto rackFeedDto = null;
        if (rackFeedEntity != null) {
            rackFeedDto = new RackFeedDto();
            BeanMappingUtils.convertBaseEntityToBaseDto(rackFeedEntity, rackFeedDto);
            rackFeedDto.setName(rackFeedEntity.getName());
        }
        return rackFeedDto;
    }

    /**
     * The updated fields are stamped by convertToExistingEntity before the created defaults are
     * set.
     */
    private RackFeedEntity convertToNewEntity(RackFeedDto rackFeedDto) {
        RackFeedEntity rackFeedEntity = new RackFeedEntity();
        convertToExistingEntity(rackFeedDto, rackFeedEntity);
        BeanMappingUtils.setDefaultCreatedFields(rackFeedEntity);
        return rackFeedEntity;
    }

    private void convertToExistingEntity(RackFeedDto rackFeedDto, RackFeedEntity rackFeedEntity) {
        BeanMappingUtils.setDefaultUpdatedFields(rackFeedEntity);
        // The DTO version is checked against the entity after the updated fields are stamped but
        // before the name is copied.
        OptimisticLockingHelper.validateVersion(rackFeedDto, rackFeedEntity);
        rackFeedEntity.setName(rackFeedDto.getName());
    }

    private void validateCreateUpdate(RackFeedDto rackFeedDto, RackFeedEntity existingEntity, EntityManager em) {
        if (rackFeedDto == null) {
            throw new InvalidParameterException(MessageKeys.RACK_FEED_NULL_DEFINITION);
        }
        if (StringUtils.isNullOrBlank(rackFeedDto.getName())) {
            throw new InvalidParameterException(MessageKeys.RACK_FEED_MISSING_NAME);
        }
        RackFeedEntity rackFeedEntity = hibernateRackFeedDao.findByName(rackFeedDto.getName(), em);
        // Example: renaming feed 5 to "B" while feed 7 is named "B" finds id 7, which is not 5, so
        // it fails as a duplicate. Keeping feed 5's own name finds id 5, which passes.
        if (rackFeedEntity != null && (existingEntity == null || !rackFeedEntity.getId().equals(existingEntity.getId()))) {
            throw new InvalidParameterException(MessageKeys.RACK_FEED_DUPLICATE_NAME);
        }
    }

    public RackFeedService(HibernateRackFeedDao hibernateRackFeedDao, RackCircuitAssociationService rackCircuitAssociationService) {
        this.hibernateRackFeedDao = hibernateRackFeedDao;
        this.rackCircuitAssociationService = rackCircuitAssociationService;
    }
}
