/*
 * Decides whether a tracked object is caught by a rule set built from three criteria groups, each
 * holding lists of object types, name regexes and tag names. The public check runs the groups in a
 * fixed order through one per-group check. That check reads the group's lists through the
 * type-keyed lookups and passes them to filter helpers, each of which returns a CheckResult. A
 * CheckResult records whether it matched, whether the group had any filter, the rule text that
 * fired and the group it came from. Criteria getters fill in empty lists on first read, so the
 * checks get empty lists rather than null.
 */
package com.garravan.irt.common.model.devops;

import com.garravan.irt.common.model.Tag;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.apache.commons.collections4.CollectionUtils;

@AllArgsConstructor
@NoArgsConstructor
@Data
@Builder(toBuilder = true)
public class TransportDenyingRules implements Serializable {

    /**
     * Each group defaults to an empty Criteria already tagged with its own type, so a builder that
     * sets none of the groups still yields lookups that return empty lists.
     */
    @Builder.Default
    private Criteria commonCriteria = Criteria.builder().criteriaType(CriteriaType.COMMON).build();
    @Builder.Default
    private Criteria denyIfObjectExistsCriteria = Criteria.builder().criteriaType(CriteriaType.DENY_IF_OBJECT_EXISTS).build();
    @Builder.Default
    private Criteria allowIfMatchesCriteria = Criteria.builder().criteriaType(CriteriaType.ALLOW_IF_MATCHES).build();

    // Common criteria are checked first, then allow-if-matches (when configured), then deny-if-object-exists.
    public CheckResult checkIfObjectMatches(TrackedObject trackedObject) {
        CheckResult checkResult = checkIfObjectMatches(trackedObject, CriteriaType.COMMON);
        if (checkResult.isMatches()) {
            return checkResult;
        }
        // Any configured allow filter makes this result applicable, so a failed allow check is
        // returned here and the deny group is not consulted; deny runs only when the allow group
        // has no filters.
        checkResult = checkIfObjectMatches(trackedObject, CriteriaType.ALLOW_IF_MATCHES);
        if (checkResult.isApplicable()) {
            return checkResult;
        }
        checkResult = checkIfObjectMatches(trackedObject, CriteriaType.DENY_IF_OBJECT_EXISTS);
        if (checkResult.isMatches()) {
            return checkResult;
        }
        // Reached when nothing fired; this final result carries no criteria type.
        return CheckResult.notMatched(null);
    }

    protected CheckResult checkIfObjectMatches(TrackedObject trackedObject, CriteriaType criteriaType) {
        // A null object yields a not-matched result that is still applicable, so through the
        // public method a null object stops at the allow step and comes back tagged
        // ALLOW_IF_MATCHES, whatever the allow group holds.
        if (trackedObject == null) {
            return CheckResult.notMatched(criteriaType);
        }
        List<String> objectNamePatterns = getObjectNamePatterns(criteriaType);
        List<TrackedObjectType> objectTypes = getObjectTypes(criteriaType);
        List<String> objectTags = getObjectTags(criteriaType);

        // Only deny results get this prefix in their rule text; common and allow results carry
        // none.
        String criteriaPrefix = criteriaType.equals(CriteriaType.DENY_IF_OBJECT_EXISTS) ? "[Not Exists Criteria] " : "";
        if (criteriaType.equals(CriteriaType.ALLOW_IF_MATCHES)) {
            return checkResultForAllowIfMatchesCriteria(trackedObject, objectNamePatterns, objectTypes, objectTags, criteriaPrefix, criteriaType);
        }
        // For the common and deny groups only the first non-empty list decides, in the order
        // types, names, tags. For example, a group with both types and name patterns set matches
        // solely by type, and its patterns are ignored.
        if (CollectionUtils.isNotEmpty(objectTypes)) {
            return checkIfMatchesToObjectTypesFilter(trackedObject, objectTypes, criteriaPrefix, criteriaType);
        }
        if (CollectionUtils.isNotEmpty(objectNamePatterns)) {
            return checkIfMatchesToObjectNameFilter(trackedObject, objectNamePatterns, criteriaPrefix, criteriaType);
        }
        if (CollectionUtils.isNotEmpty(objectTags)) {
            return checkIfMatchesToObjectTagsFilter(trackedObject, objectTags, criteriaPrefix, criteriaType);
        }
        return CheckResult.notMatched(criteriaType);
    }

    /**
     * Configured filters are combined with OR. If any one matches, the result is matched with no
     * rule text. If all configured filters fail, the result is an applicable not-matched with a
     * message. If no filter is configured, the result is notApplicable, which lets the public
     * method fall through to deny.
     */
    private CheckResult checkResultForAllowIfMatchesCriteria(TrackedObject trackedObject, List<String> objectNamePatterns, List<TrackedObjectType> objectTypes, List<String> objectTags, String criteriaPrefix, CriteriaType criteriaType) {
        List<CheckResult> checkResults = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(objectTypes)) {
            checkResults.add(checkIfMatchesToObjectTypesFilter(trackedObject, objectTypes, criteriaPrefix, criteriaType));
        }
        if (CollectionUtils.isNotEmpty(objectNamePatterns)) {
            checkResults.add(checkIfMatchesToObjectNameFilter(trackedObject, objectNamePatterns, criteriaPrefix, criteriaType));
        }
        if (CollectionUtils.isNotEmpty(objectTags)) {
            checkResults.add(checkIfMatchesToObjectTagsFilter(trackedObject, objectTags, criteriaPrefix, criteriaType));
        }
        if (CollectionUtils.isNotEmpty(checkResults) && checkResults.stream().noneMatch(CheckResult::isMatches)) {
            return CheckResult.notMatched("[Allow If Matches Criteria] Object matches none of the criteria.", criteriaType);
        }
        if (CollectionUtils.isNotEmpty(checkResults)) {
            return CheckResult.matched(null, criteriaType);
        }
        return CheckResult.notApplicable(criteriaType);
    }

    /**
     * Matches when the object's type equals any listed type; the rule text is the prefix, then
     * "ObjectType:", then the object's own type.
     */
    private CheckResult checkIfMatchesToObjectTypesFilter(TrackedObject trackedObject, List<TrackedObjectType> objectTypes, String criteriaPrefix, CriteriaType criteriaType) {
        return objectTypes
            .stream()
            .filter(objectType -> objectType.equals(trackedObject.getObjectType()))
            .findAny()
            .map(objectType -> CheckResult.matched(String.format("%sObjectType:%s", criteriaPrefix, trackedObject.getObjectType()), criteriaType))
            .orElse(CheckResult.notMatched(criteriaType));
    }

    /**
     * Uses String.matches, so a pattern must cover the whole name: "svc.*" matches "svc-a", but
     * "svc" alone does not. The rule text names a matching pattern.
     */
    private CheckResult checkIfMatchesToObjectNameFilter(TrackedObject trackedObject, List<String> objectNamePatterns, String criteriaPrefix, CriteriaType criteriaType) {
        return objectNamePatterns
            .stream()
            .filter(o -> trackedObject.getName().matches(o))
            .findAny()
            .map(objectNamePattern -> CheckResult.matched(String.format("%sObjectNamePattern:%s", criteriaPrefix, objectNamePattern), criteriaType))
            .orElse(CheckResult.notMatched(criteriaType));
    }

    /**
     * Matches when any of the object's tag names appears in the configured list; the rule text
     * shows the whole configured list, not the tag that matched.
     */
    private CheckResult checkIfMatchesToObjectTagsFilter(TrackedObject trackedObject, List<String> objectTags, String criteriaPrefix, CriteriaType criteriaType) {
        return trackedObject.getTags().stream()
            .distinct()
            .map(Tag::getName)
            .filter(objectTags::contains)
            .findAny()
            .map(objectTag -> CheckResult.matched(String.format("%sObjectTags:%s", criteriaPrefix, objectTags), criteriaType))
            .orElse(CheckResult.notMatched(criteriaType));
    }

    /**
     * Routes a CriteriaType to its group's list; the default branch is reachable only by an enum
     * constant that has no case here.
     */
    public List<String> getObjectNamePatterns(CriteriaType criteriaType) {
        switch (criteriaType) {
            case DENY_IF_OBJECT_EXISTS: {
                return this.denyIfObjectExistsCriteria.getObjectNamePatterns();
            }
            case COMMON: {
                return this.commonCriteria.getObjectNamePatterns();
            }
            case ALLOW_IF_MATCHES: {
                return this.allowIfMatchesCriteria.getObjectNamePatterns();
            }
            default: {
                throw new IllegalArgumentException("Unexpected Criteria Type: " + criteriaType);
            }
        }
    }

    /**
     * Same routing as the name-pattern lookup, for object types.
     */
    public List<TrackedObjectType> getObjectTypes(CriteriaType criteriaType) {
        switch (criteriaType) {
            case DENY_IF_OBJECT_EXISTS: {
                return this.denyIfObjectExistsCriteria.getObjectTypes();
            }
            case COMMON: {
                return this.commonCriteria.getObjectTypes();
            }
            case ALLOW_IF_MATCHES: {
                return this.allowIfMatchesCriteria.getObjectTypes();
            }
            default: {
                throw new IllegalArgumentException("Unexpected Criteria Type: " + criteriaType);
            }
        }
    }

    /**
     * Same routing as the name-pattern lookup, for tag names.
     */
    public List<String> getObjectTags(CriteriaType criteriaType) {
        switch (criteriaType) {
            case DENY_IF_OBJECT_EXISTS: {
                return this.denyIfObjectExistsCriteria.getObjectTags();
            }
            case COMMON: {
                return this.commonCriteria.getObjectTags();
            }
            case ALLOW_IF_MATCHES: {
                return this.allowIfMatchesCriteria.getObjectTags();
            }
            default: {
                throw new IllegalArgumentException("Unexpected Criteria Type: " + criteriaType);
            }
        }
    }

    /**
     * One group's filter lists. The criteriaType field labels the group, but the checks pick a
     * group by which field of the outer class holds it, not by this value.
     */
    @Data
    @Builder(toBuilder = true)
    @NoArgsConstructor
    @AllArgsConstructor(access = AccessLevel.PRIVATE)
    public static class Criteria implements Serializable {

        private CriteriaType criteriaType;
        private List<String> objectNamePatterns;
        private List<TrackedObjectType> objectTypes;
        private List<String> objectTags;

        /**
         * Replaces a null list with a new empty list stored in the field and returns the field
         * itself, so additions made through the returned list persist. Lists the builder leaves
         * unset stay null until first read.
         */
        public List<String> getObjectNamePatterns() {
            if (objectNamePatterns == null) {
                objectNamePatterns = new ArrayList<>();
            }
            return this.objectNamePatterns;
        }

        /**
         * Same lazy fill as the name-pattern getter.
         */
        public List<TrackedObjectType> getObjectTypes() {
            if (objectTypes == null) {
                objectTypes = new ArrayList<>();
            }
            return this.objectTypes;
        }

        /**
         * Same lazy fill as the name-pattern getter.
         */
        public List<String> getObjectTags() {
            if (objectTags == null) {
                objectTags = new ArrayList<>();
            }
            return this.objectTags;
        }
    }

    public enum CriteriaType {
        COMMON, DENY_IF_OBJECT_EXISTS, ALLOW_IF_MATCHES;
    }

    @Data
    @AllArgsConstructor(access = AccessLevel.PRIVATE)
    public static class CheckResult {

        /**
         * matched sets both flags, notMatched sets only applicable, and notApplicable sets
         * neither; here applicable is false only for an allow group with no filters.
         */
        private boolean matches;
        private boolean applicable;
        private String matchedRule;
        private CriteriaType criteriaType;

        public static CheckResult matched(String matchedRule, CriteriaType criteriaType) {
            return new CheckResult(true, true, matchedRule, criteriaType);
        }

        public static CheckResult notMatched(CriteriaType criteriaType) {
            return new CheckResult(false, true, null, criteriaType);
        }

        /**
         * Attaches an explanation to a failed check; in this class only the allow group does so.
         */
        public static CheckResult notMatched(String matchedRule, CriteriaType criteriaType) {
            return new CheckResult(false, true, matchedRule, criteriaType);
        }

        public static CheckResult notApplicable(CriteriaType criteriaType) {
            return new CheckResult(false, false, null, criteriaType);
        }
    }
}
