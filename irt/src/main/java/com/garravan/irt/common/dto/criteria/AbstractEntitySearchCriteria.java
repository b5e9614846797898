/*
 * Base for search criteria scoped to one organization; Lombok generates equals, hashCode and
 * toString from its id.
 */
package com.garravan.irt.common.dto.criteria;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode
public abstract class AbstractEntitySearchCriteria {

    /**
     * Final, so Lombok makes a getter but no setter.
     */
    protected final String organizationId;

    public AbstractEntitySearchCriteria(String organizationId) {
        this.organizationId = organizationId;
    }

}
