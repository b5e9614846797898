/*
 * Validates one CSV row of naming-rule regex params against two settings: an expected count and
 * the indexes that may be empty. Both settings come from the constructor or the setters and are
 * read by filterValidAmountOfParams. That method checks the row size, then forbidden characters,
 * then empty mandatory values, and trims the row to the expected count. It throws
 * NamingConventionRulesException at the first failure.
 */
package com.garravan.irt.devops.namingvalidation.domain.validators;

import com.garravan.irt.devops.namingvalidation.constants.NamingConventionRulesConstants;
import com.garravan.irt.devops.namingvalidation.exception.NamingConventionRulesException;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NamingConventionRuleCsvRowValidator {

    private static final Logger log = LoggerFactory.getLogger(NamingConventionRuleCsvRowValidator.class);

    /**
     * Minimum row size; params beyond it still go through the character check but are cut from the
     * result.
     */
    private int expectedAmountOfParams;
    /**
     * Zero-based indexes below expectedAmountOfParams whose value may be null or empty; it must be
     * non-null whenever expectedAmountOfParams is above zero, because contains is called on it for
     * each index.
     */
    private List<Integer> parameterIndexesThatCanBeEmpty;

    /**
     * checks if the regex parameters are valid and returns the expected amount of them.
     */
    public List<String> filterValidAmountOfParams(List<String> regexParams) {
        // An empty row is rejected even when expectedAmountOfParams is zero, while a row longer
        // than expected is allowed.
        if (regexParams.isEmpty() || regexParams.size() < expectedAmountOfParams) {
            log.error("Regex params are invalid, recordCsv :{}", regexParams);
            throw new NamingConventionRulesException("Regex params are invalid, recordCsv :" + regexParams);
        } else {
            // check for not allowed chars
            regexParams.forEach(regexParam -> {
                // Every param is scanned, including extra ones past the expected count, so one
                // forbidden character anywhere fails the whole row.
                boolean foundNotAllowedChar = NamingConventionRulesConstants.NOT_ALLOWED_CHARS.stream().anyMatch(regexParam::contains);
                if (foundNotAllowedChar) {
                    log.error("upload contains not allowed chars such as ^,$");
                    throw new NamingConventionRulesException("upload contains not allowed chars such as ^,$");
                }
            });

            // filter all mandatory params and check on empty
            List<String> mandatoryNotEmptyParams = IntStream
                .range(0, expectedAmountOfParams)
                .filter(indexOfParamThatCanBeEmpty -> !parameterIndexesThatCanBeEmpty.contains(indexOfParamThatCanBeEmpty))
                .mapToObj(regexParams::get)
                .collect(Collectors.toList());
            // StringUtils.isEmpty counts null and "" as empty but not whitespace. Example:
            // expected 3, optional [1], row [a, "", c, d]: indexes 0 and 2 are checked, both are
            // non-empty, so [a, "", c] is returned.
            boolean checkIfMandatoryEmptyParam = mandatoryNotEmptyParams
                .stream()
                .anyMatch(StringUtils::isEmpty);

            // Uses the same message as the size check. On success the returned subList is a view
            // backed by regexParams, so later changes to either list show in the other.
            if (checkIfMandatoryEmptyParam) {
                log.error("Regex params are invalid, recordCsv :{}", regexParams);
                throw new NamingConventionRulesException("Regex params are invalid, recordCsv :" + regexParams);
            }

            // return the list of the expected size
            return regexParams.subList(0, expectedAmountOfParams);
        }
    }

    public int getExpectedAmountOfParams() {
        return expectedAmountOfParams;
    }

    public List<Integer> getParameterIndexesThatCanBeEmpty() {
        return parameterIndexesThatCanBeEmpty;
    }

    public void setExpectedAmountOfParams(final int expectedAmountOfParams) {
        this.expectedAmountOfParams = expectedAmountOfParams;
    }

    public void setParameterIndexesThatCanBeEmpty(final List<Integer> parameterIndexesThatCanBeEmpty) {
        this.parameterIndexesThatCanBeEmpty = parameterIndexesThatCanBeEmpty;
    }

    public NamingConventionRuleCsvRowValidator(final int expectedAmountOfParams,
                                               final List<Integer> parameterIndexesThatCanBeEmpty) {
        this.expectedAmountOfParams = expectedAmountOfParams;
        this.parameterIndexesThatCanBeEmpty = parameterIndexesThatCanBeEmpty;
    }
}
