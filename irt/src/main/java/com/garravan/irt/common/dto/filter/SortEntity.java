package com.garravan.irt.common.dto.filter;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * One ORDER BY item of a filter: a column name, which the filter checks against its whitelist,
 * and a direction.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class SortEntity {

    private String columnName;

    private SortDirection sortDirection;

    public enum SortDirection {
        ASC,
        DESC
    }
}
