/*
 * Reportlet persistence on HibernateDao, with two queries: the group names in use and the
 * reportlets that some report contains.
 */
package com.fendenex.environet.evo.analytics.data;

import com.fendenex.environet.evo.analytics.data.entity.ReportletEntity;
import com.fendenex.environet.evo.data.HibernateDao;

import java.util.List;

import javax.persistence.EntityManager;

import org.springframework.stereotype.Repository;

@Repository
public class HibernateReportletDao extends HibernateDao<ReportletEntity> {

    /** The distinct user groupings of the reportlets, sorted. */
    public List<String> getGroupNames(EntityManager em) {
        // Null groupings are left out; each remaining name appears once, in ascending order.
        return em.createQuery("SELECT DISTINCT r.userGrouping FROM ReportletEntity r WHERE r.userGrouping IS NOT NULL ORDER BY r.userGrouping", String.class)
                .getResultList();
    }

    /** The reportlets placed on at least one report. */
    public List<ReportletEntity> getUsedReportlets(EntityManager em) {
        // The join through each report's reportletContainers drops reportlets placed on no report,
        // and DISTINCT lists a reportlet used on three reports only once.
        return em.createQuery("SELECT DISTINCT c.reportlet FROM ReportEntity r JOIN r.reportletContainers c", ReportletEntity.class)
                .getResultList();
    }

    @Override
    protected Class getType() {
        return ReportletEntity.class;
    }
}
