package com.garravan.irt.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * This class should be used to make code more readable (written using fluent API style)
 * and possible to throw and aggregate multiple errors at once and not only the first one (if aggregation is enabled).
 *
 * @param <ExType> type of exception to throw
 */
public class Validator<ExType extends RuntimeException> {

    private final Function<String, ExType> exceptionCreator;

    private boolean collectErrors;

    private final String exceptionPrefix;

    private final List<String> errorMessages = new ArrayList<>();

    /**
     * Creates {@link Validator} for request validation, where errors are prefixed with a request-specific message
     *
     * @param collectErrors defines the aggregation mode
     * @return new {@link Validator}
     */
    public static Validator<IllegalArgumentException> requestValidator(boolean collectErrors) {
        return new Validator<>(IllegalArgumentException::new, collectErrors, "Request is not valid: ");
    }

    /**
     * Creates {@link Validator} that will only throw first exception in argument validation
     *
     * @return new {@link Validator}
     */
    public static Validator<IllegalArgumentException> argValidator() {
        // Without aggregation the first failed check throws immediately.
        return new Validator<>(IllegalArgumentException::new, false, "");
    }

    /**
     * Creates {@link Validator} that will throw all encountered argument validation errors at once
     *
     * @return new {@link Validator}
     */
    public static Validator<IllegalArgumentException> argsValidator() {
        return new Validator<>(IllegalArgumentException::new, true, "");
    }

    /**
     * Switches on errors aggregation mode
     *
     * @return same {@link Validator}
     */
    public Validator<ExType> enableErrorsAggregation() {
        this.collectErrors = true;
        return this;
    }

    /**
     * Switches off errors aggregation mode
     *
     * @return same {@link Validator}
     */
    public Validator<ExType> disableErrorsAggregation() {
        this.collectErrors = false;
        return this;
    }

    public <ObjType> Validator<ExType> requireObjectIsNotNull(ObjType object, String errorMessage) {
        if (object == null) {
            throwOrSaveErrorInfo(errorMessage);
        }
        return this;
    }

    public <ObjType> Validator<ExType> requireObjectIsNull(ObjType object, String errorMessage) {
        if (object != null) {
            throwOrSaveErrorInfo(errorMessage);
        }
        return this;
    }

    public <ObjType> Validator<ExType> requireValue(ObjType actual, ObjType expected, String errorMessage) {
        if (!Objects.equals(actual, expected)) {
            throwOrSaveErrorInfo(errorMessage);
        }
        return this;
    }

    public <ObjType> Validator<ExType> requireObjectMatchesCriteria(ObjType actual, Predicate<ObjType> criteria, String errorMessage) {
        if (!criteria.test(actual)) {
            throwOrSaveErrorInfo(errorMessage);
        }
        return this;
    }

    public <ObjType> boolean requireObjectMatchesCriteriaAndReturnValidationResult(ObjType actual, Predicate<ObjType> criteria, String errorMessage) {
        // In aggregation mode this returns false instead of throwing, letting callers skip
        // dependent checks.
        boolean matchesCriteria = criteria.test(actual);
        if (!matchesCriteria) {
            throwOrSaveErrorInfo(errorMessage);
        }
        return matchesCriteria;
    }

    public Validator<ExType> requireStringIsNotBlank(String actual, String errorMessage) {
        return requireObjectMatchesCriteria(actual, StringUtils::isNotBlank, errorMessage);
    }

    public boolean requireStringIsNotBlankAndReturnValidationResult(String actual, String errorMessage) {
        return requireObjectMatchesCriteriaAndReturnValidationResult(actual, StringUtils::isNotBlank, errorMessage);
    }

    public Validator<ExType> requireCollectionIsNotEmpty(Collection<?> collection, String errorMessage) {
        if (CollectionUtils.isEmpty(collection)) {
            throwOrSaveErrorInfo(errorMessage);
        }
        return this;
    }

    public <E> Validator<ExType> requireAllElementsInCollectionMatchCriteria(Collection<E> collection, Predicate<E> criteria, String errorMessage) {
        // The collection must not be null here, unlike requireCollectionIsNotEmpty, which treats
        // null as empty.
        if (!collection.stream().allMatch(criteria)) {
            throwOrSaveErrorInfo(errorMessage);
        }
        return this;
    }

    public Validator<ExType> requireConditionIsMet(Condition condition, String errorMessage) {
        if (!condition.isMet()) {
            throwOrSaveErrorInfo(errorMessage);
        }
        return this;
    }

    public boolean requireConditionIsMetAndReturnValidationResult(Condition condition, String errorMessage) {
        boolean conditionIsMet = condition.isMet();
        if (!conditionIsMet) {
            throwOrSaveErrorInfo(errorMessage);
        }
        return conditionIsMet;
    }

    public Validator<ExType> requireCollectionSizeMatchesCriteria(Collection<?> collection, Predicate<Integer> sizeCriteria, String errorMessage) {
        // CollectionUtils.size gives 0 for a null collection.
        if (!sizeCriteria.test(CollectionUtils.size(collection))) {
            throwOrSaveErrorInfo(errorMessage);
        }
        return this;
    }

    /**
     * Throws exception if at least one error was encountered
     */
    public void throwIfAtLeastOneErrorRegistered() {
        if (!errorMessages.isEmpty()) {
            // Collected messages are joined by newlines and the prefix is added once, before the
            // first message.
            String consolidatedErrorMessage = String.join("\n", errorMessages);
            // The list is cleared before throwing, so the same validator can be reused without
            // repeating old errors.
            errorMessages.clear();
            throw exceptionCreator.apply(concatErrorMessageWithPrefix(consolidatedErrorMessage));
        }
    }

    private void throwOrSaveErrorInfo(String errorMessage) {
        // In aggregation mode nothing is thrown until throwIfAtLeastOneErrorRegistered is called;
        // a caller that never calls it loses the errors.
        if (collectErrors) {
            errorMessages.add(errorMessage);
        } else {
            throw exceptionCreator.apply(concatErrorMessageWithPrefix(errorMessage));
        }
    }

    private String concatErrorMessageWithPrefix(String errorMessage) {
        // A null or blank prefix adds nothing.
        return StringUtils.defaultIfBlank(exceptionPrefix, "") + errorMessage;
    }

    public interface Condition {
        boolean isMet();
    }
    public Validator(
        final Function<String, ExType> exceptionCreator,
        final boolean collectErrors,
        final String exceptionPrefix
    ) {
        this.exceptionCreator = exceptionCreator;
        this.collectErrors = collectErrors;
        this.exceptionPrefix = exceptionPrefix;
    }

    /**
     * The live list is returned; changes by callers affect later throws.
     */
    public List<String> getErrorMessages() {
        return errorMessages;
    }
}
