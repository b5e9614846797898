/*
 * Search criteria for comparison settings, narrowing an organization-scoped search by one
 * comparison settings data id.
 */
package com.garravan.irt.common.dto.criteria;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@ToString
@Getter
@Setter
public class ComparisonSettingsSearchCriteria extends AbstractEntitySearchCriteria {

    private String comparisonSettingsDataId;

    public ComparisonSettingsSearchCriteria(String organizationId) {
        super(organizationId);
    }
}
