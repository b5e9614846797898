package com.garravan.irt.common.dto.criteria;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * Search of the reprocess entries of an organization.
 */
@Getter
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class ReprocessSearchCriteria extends AbstractEntitySearchCriteria {

    public ReprocessSearchCriteria(String organizationId) {
        super(organizationId);
    }
}
