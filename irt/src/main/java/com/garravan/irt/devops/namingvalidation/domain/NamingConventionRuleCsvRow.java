/*
 * Holds one naming convention rule parsed from a split CSV row: a tag name, an object type, a
 * technical flag and the regex parameters taken from the columns after the first two. Two static
 * factories build it. One keeps the parameters as given. The other replaces missing values with
 * empty strings for display.
 */
package com.garravan.irt.devops.namingvalidation.domain;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import org.apache.commons.lang3.StringUtils;

/**
 * POJO representation of Naming Convention rules csv row
 *
 */
@Getter
@Setter
@Builder
@ToString
public class NamingConventionRuleCsvRow implements Serializable {

    private String tagId;
    private String name;
    private String objectType;
    private boolean technical;
    private List<String> params;

    /**
     * Parameters are a view over nextLine from index 2 on, so the row must have at least two
     * fields; technical stays false here.
     */
    public static NamingConventionRuleCsvRow createNamingConventionRuleCsvRow(String[] nextLine, String tagName,
                                                                              String objectType) {
        return NamingConventionRuleCsvRow.builder()
                .name(tagName)
                .objectType(objectType)
                .params(Arrays.asList(nextLine).subList(2, nextLine.length))
                .build();
    }

    public static NamingConventionRuleCsvRow createNamingConventionRuleCsvRowsForDisplay(String[] nextLine,
                                                                                         String tagName,
                                                                                         String objectType) {
        List<String> regexParams = Arrays.asList(nextLine)
                .subList(2, nextLine.length)
                .stream().map(regexParam -> {
                    // Null or empty parameters become "", so a row "T;CHANNEL;;x" yields params
                    // ["", "x"] and the display list keeps its column positions.
                    if (Optional.ofNullable(regexParam).isPresent() && !StringUtils.isEmpty(regexParam)) {
                        return regexParam;
                    }
                    return "";
                }).collect(Collectors.toList());
        return NamingConventionRuleCsvRow.builder()
                .name(tagName)
                .objectType(objectType)
                .params(regexParams)
                .build();
    }

}
