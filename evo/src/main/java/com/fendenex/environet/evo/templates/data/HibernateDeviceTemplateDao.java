/*
 * Device-template data access on top of HibernateDao, adding a lookup by name that runs a JPQL
 * query in the caller's EntityManager.
 */
package com.fendenex.environet.evo.templates.data;

import com.fendenex.environet.evo.data.HibernateDao;
import com.fendenex.environet.evo.templates.data.entity.DeviceTemplateEntity;

import java.util.List;

import javax.persistence.EntityManager;

import org.springframework.stereotype.Repository;

@Repository
public class HibernateDeviceTemplateDao extends HibernateDao<DeviceTemplateEntity> {

    /** The template with the name, or null. */
    public DeviceTemplateEntity findByName(String name, EntityManager em) {
        List<DeviceTemplateEntity> templates = em.createQuery("SELECT t FROM DeviceTemplateEntity t WHERE t.name = :name", DeviceTemplateEntity.class)
                .setParameter("name", name).getResultList();
        // A name with no match gives null; if several templates share the name, the first row the
        // query returns wins.
        return templates.isEmpty() ? null : templates.get(0);
    }

    @Override
    protected Class getType() {
        return DeviceTemplateEntity.class;
    }
}
