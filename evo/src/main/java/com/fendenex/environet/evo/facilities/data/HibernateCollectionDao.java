/*
 * Reads collection entities with JPQL on an entity manager the caller passes in, so each query
 * runs inside the caller's transaction.
 */
package com.fendenex.environet.evo.facilities.data;

import com.fendenex.environet.evo.data.HibernateDao;
import com.fendenex.environet.evo.facilities.data.entity.CollectionEntity;

import java.util.List;

import javax.persistence.EntityManager;

import org.springframework.stereotype.Repository;

@Repository
public class HibernateCollectionDao extends HibernateDao<CollectionEntity> {

    /** The ids of the collections that do not belong to a circuit. */
    public List<String> getCollectionIdsNoCircuits(EntityManager em) {
        return em.createQuery("SELECT c.id FROM CollectionEntity c WHERE c.circuit IS NULL", String.class).getResultList();
    }

    /**
     * Hands CollectionEntity to the HibernateDao base as the entity class.
     */
    @Override
    protected Class getType() {
        return CollectionEntity.class;
    }
}
