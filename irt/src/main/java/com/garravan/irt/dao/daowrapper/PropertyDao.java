/*
 * Reads, inserts and updates properties keyed by organization id and name. Each call passes its
 * batchMode flag to getMapperWithCurrentContext to choose the mapper. One lookup overload returns
 * whatever the mapper returns, possibly null. The other substitutes a default-valued object when
 * nothing is found.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.model.Property;
import com.garravan.irt.dao.PropertyMapper;
import com.garravan.irt.dao.config.DaoComponent;

import org.apache.ibatis.session.SqlSessionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class PropertyDao extends AbstractDao<PropertyMapper> {

    private static final Logger log = LoggerFactory.getLogger(PropertyDao.class);

    public PropertyDao(
        PropertyMapper mapper,
        @Qualifier("batchPropertyMapper") PropertyMapper batchPropertyMapper,
        SqlSessionFactory sqlSessionFactory
    ) {
        super(mapper, batchPropertyMapper, sqlSessionFactory);
    }


    /**
     * May return null when the mapper finds no row; use the overload with a default value to avoid
     * that.
     */
    public Property getByOrganizationIdAndName(String organizationId, String name, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getByOrganizationIdAndName(organizationId, name);
    }

    /**
     * When the mapper finds no row, the result is a new Property built from the organization id,
     * name and default value. It is only constructed here, not inserted, so a later lookup still
     * finds nothing unless the caller calls insert. The returned value is never null.
     */
    public Property getByOrganizationIdAndName(String organizationId, String name, String defaultValue, boolean batchMode) {
        Property property = getMapperWithCurrentContext(batchMode).getByOrganizationIdAndName(organizationId, name);
        if (property == null) {
            property = new Property(organizationId, name, defaultValue);
        }

        return property;
    }

    public int insert(Property property, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).insert(property);
    }

    public int update(Property property, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).update(property);
    }

}
