/*
 * Hibernate identifier generator that gives each new entity a fresh UUID from CommonUtils and
 * ignores both the session and the entity.
 */
package com.fendenex.environet.evo.data;

import com.fendenex.common.util.CommonUtils;

import java.io.Serializable;
import java.util.Properties;

import org.hibernate.HibernateException;
import org.hibernate.MappingException;
import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.id.IdentifierGenerator;
import org.hibernate.service.ServiceRegistry;
import org.hibernate.type.Type;

public class HibernateIdGenerator implements IdentifierGenerator {
    @Override
    public Serializable generate(SharedSessionContractImplementor session, Object obj) throws HibernateException {
        return CommonUtils.generateUUID();
    }

    /**
     * Reads no mapping parameters.
     */
    @Override
    public void configure(Type type, Properties params, ServiceRegistry serviceRegistry) throws MappingException {

    }
}
