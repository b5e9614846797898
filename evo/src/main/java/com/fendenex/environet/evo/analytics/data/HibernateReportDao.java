/*
 * Report persistence on HibernateDao, adding a query for the group names in use: each non-null
 * userGrouping once, sorted ascending, so reports without a grouping add nothing.
 */
package com.fendenex.environet.evo.analytics.data;

import com.fendenex.environet.evo.analytics.data.entity.ReportEntity;
import com.fendenex.environet.evo.data.HibernateDao;

import java.util.List;

import javax.persistence.EntityManager;

import org.springframework.stereotype.Repository;

@Repository
public class HibernateReportDao extends HibernateDao<ReportEntity> {

    /** The distinct user groupings of the reports, sorted. */
    public List<String> getGroupNames(EntityManager em) {
        return em.createQuery("SELECT DISTINCT r.userGrouping FROM ReportEntity r WHERE r.userGrouping IS NOT NULL ORDER BY r.userGrouping", String.class)
                .getResultList();
    }

    /**
     * The entity class this DAO reports to HibernateDao.
     */
    @Override
    protected Class getType() {
        return ReportEntity.class;
    }
}
