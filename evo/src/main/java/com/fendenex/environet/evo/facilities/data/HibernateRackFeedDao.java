/*
 * Finds rack feed entities by JPQL on an entity manager the caller supplies.
 */
package com.fendenex.environet.evo.facilities.data;

import com.fendenex.environet.evo.data.HibernateDao;
import com.fendenex.environet.evo.facilities.data.entity.RackFeedEntity;

import java.util.List;

import javax.persistence.EntityManager;

import org.springframework.stereotype.Repository;

@Repository
public class HibernateRackFeedDao extends HibernateDao<RackFeedEntity> {

    /** The feed with the name, or null. */
    public RackFeedEntity findByName(String name, EntityManager em) {
        // Using getResultList instead of getSingleResult means no match gives null rather than an
        // exception, and several feeds with the same name give the first row of an unordered
        // result.
        List<RackFeedEntity> feeds = em.createQuery("SELECT f FROM RackFeedEntity f WHERE f.name = :name", RackFeedEntity.class)
                .setParameter("name", name).getResultList();
        return feeds.isEmpty() ? null : feeds.get(0);
    }

    @Override
    protected Class getType() {
        return RackFeedEntity.class;
    }
}
