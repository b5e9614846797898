/*
 * View data access on top of HibernateDao with two lookups within a view set. Each runs a JPQL
 * query in the caller's EntityManager and returns the first match or null.
 */
package com.fendenex.environet.evo.views.data;

import com.fendenex.environet.evo.data.HibernateDao;
import com.fendenex.environet.evo.views.data.entity.ViewEntity;

import java.util.List;

import javax.persistence.EntityManager;

import org.springframework.stereotype.Repository;

@Repository
public class HibernateViewDao extends HibernateDao<ViewEntity> {

    /** The default view of the view set, or null. */
    public ViewEntity findDefaultViewByViewSetId(String viewSetId, EntityManager em) {
        // Filters on the defaultView flag: with no view flagged the result is null, and with
        // several flagged the first row returned wins.
        List<ViewEntity> views = em.createQuery("SELECT v FROM ViewEntity v WHERE v.viewSet.id = :viewSetId AND v.defaultView = TRUE", ViewEntity.class)
                .setParameter("viewSetId", viewSetId).getResultList();
        return views.isEmpty() ? null : views.get(0);
    }

    /** The view with the name in the view set, or null. */
    public ViewEntity findByNameAndViewSetId(String name, String viewSetId, EntityManager em) {
        // Names are matched within one view set only, so the same name in another set is not
        // found.
        List<ViewEntity> views = em.createQuery("SELECT v FROM ViewEntity v WHERE v.name = :name AND v.viewSet.id = :viewSetId", ViewEntity.class)
                .setParameter("name", name).setParameter("viewSetId", viewSetId).getResultList();
        return views.isEmpty() ? null : views.get(0);
    }

    @Override
    protected Class getType() {
        return ViewEntity.class;
    }
}
