/*
 * Groups naming convention rule CSV rows by tag, using two maps that share tag ids as keys: one
 * holds each tag's rows, the other its name.
 */
package com.garravan.irt.devops.namingvalidation.domain;

import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Builder
public class NamingConventionRulesCsvRowsGroupedByTag {

    /**
     * key - tag id
     */
    private Map<String, List<NamingConventionRuleCsvRow>> tagIdToCsvRows;

    /**
     * key - tag id
     */
    private Map<String, String> tagIdToTagName;

}
