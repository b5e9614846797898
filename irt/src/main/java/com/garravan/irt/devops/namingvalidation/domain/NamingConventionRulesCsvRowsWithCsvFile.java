/*
 * Carries a CSV string together with a list of rule rows; Lombok supplies getters, setters and a
 * toString that prints both fields.
 */
package com.garravan.irt.devops.namingvalidation.domain;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@Getter
@Setter
@ToString
public class NamingConventionRulesCsvRowsWithCsvFile {

    private String namingConventionRulesCsvToStore;
    private List<NamingConventionRuleCsvRow> namingConventionRulesCsvRows;
}
