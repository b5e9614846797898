/*
 * Queries tenant entities with JPQL on an entity manager the caller supplies.
 */
package com.fendenex.environet.evo.facilities.data;

import com.fendenex.environet.evo.data.HibernateDao;
import com.fendenex.environet.evo.facilities.data.entity.TenantEntity;

import java.util.List;

import javax.persistence.EntityManager;

import org.springframework.stereotype.Repository;

@Repository
public class HibernateTenantDao extends HibernateDao<TenantEntity> {

    public List<TenantEntity> getTenantsByLocation(String locationId, EntityManager em) {
        // The inner join leaves out tenants without a location and matches on the location's id.
        return em.createQuery("SELECT t FROM TenantEntity t JOIN t.location location WHERE location.id = :locationId", TenantEntity.class)
                .setParameter("locationId", locationId).getResultList();
    }

    /** True when another tenant (one with a different id) has the name. */
    public boolean isDuplicateName(String name, String id, EntityManager em) {
        // A null id, as for a tenant not yet saved, is bound as an empty string, since comparing
        // with a null parameter would match no row and hide every clash.
        Long count = em.createQuery("SELECT count(t) FROM TenantEntity t WHERE t.name = :name AND t.id <> :id", Long.class)
                .setParameter("name", name).setParameter("id", id == null ? "" : id).getSingleResult();
        return count != null && count > 0;
    }

    @Override
    protected Class getType() {
        return TenantEntity.class;
    }
}
