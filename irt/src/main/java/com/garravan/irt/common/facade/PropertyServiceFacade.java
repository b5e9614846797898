/*
 * Declares reads and writes of named Property values per organization: single or batch lookup,
 * update, insert, add-or-update from a name-to-value map, and deletion by a list of names.
 */
package com.garravan.irt.common.facade;

import com.garravan.irt.common.model.Property;

import java.util.List;
import java.util.Map;

public interface PropertyServiceFacade {

    Property getByOrganizationIdAndName(String organizationId, String propertyName);

    /**
     * Overload with a leading userTechnicalId. All three parameters are Strings, so swapping them
     * compiles without error.
     */
    Property getByOrganizationIdAndName(String userTechnicalId, String organizationId, String propertyName);

    List<Property> getByOrganizationIdAndNames(String organizationId, List<String> names);

    void update(Property property);

    void batchUpdate(Property property);

    void insert(Property property);

    void insert(String organizationId, String name, String value);

    void addOrUpdate(String organizationId, Map<String, String> properties);

    void deleteByNames(String organizationId, List<String> names);
}
