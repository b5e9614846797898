package com.fendenex.environet.evo.admin.data;

import com.fendenex.environet.evo.admin.data.entity.ConfigurationEntity;

import javax.persistence.EntityManager;

import org.springframework.stereotype.Repository;

/**
 * The single configuration row (id 1).
 */
@Repository
public class HibernateConfigurationDao {

    private static final long CONFIGURATION_ID = 1L;

    /** The configuration row, or null when it does not exist. */
    public ConfigurationEntity get(EntityManager em) {
        return em.find(ConfigurationEntity.class, CONFIGURATION_ID);
    }

    public void update(ConfigurationEntity configurationEntity, EntityManager em) {
        em.merge(configurationEntity);
    }
}
