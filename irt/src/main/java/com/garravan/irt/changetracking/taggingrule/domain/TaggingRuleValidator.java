/*
 * Checks tagging rule requests, condition test requests and data exchange payloads before they are
 * acted on, and verifies that a tag lookup returned exactly one tag. The request checks are
 * chained on a Validator from requestValidator, each pairing a lambda predicate with its error
 * message. The full rule check and the condition-test variant end with
 * throwIfAtLeastOneErrorRegistered. The private predicates do the actual work: tag name uniqueness
 * through the tag DAO, length and numeric limits, platform and object type membership, and syntax
 * checks that compile regexes with java.util.regex and XPath expressions with Saxon.
 */
package com.garravan.irt.changetracking.taggingrule.domain;

import com.garravan.irt.changetracking.taggingrule.dto.ConditionTestRequest;
import com.garravan.irt.changetracking.taggingrule.dto.TaggingRuleRequest;
import com.garravan.irt.changetracking.taggingrule.taggingprocess.domain.XpathEvaluator;
import com.garravan.irt.changetracking.taggingrule.taggingprocess.transfer.dto.TaggingRuleDataExchange;
import com.garravan.irt.common.dto.criteria.TagSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Tag;
import com.garravan.irt.common.model.ctt.taggingrule.enumeration.ConditionType;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.util.Validator;
import com.garravan.irt.dao.daowrapper.TagDao;

import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XPathCompiler;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class TaggingRuleValidator {

    private static final Logger log = LoggerFactory.getLogger(TaggingRuleValidator.class);
    private final TagDao tagDao;

    /**
     * oldName is the rule's current tag name when editing, which lets an unchanged name pass the
     * uniqueness check; the other checks depend only on the request.
     */
    public void validateTaggingRuleRequest(
        TaggingRuleRequest taggingRuleRequest,
        String oldName,
        String organizationId,
        boolean batchMode) {
        Validator.requestValidator(true)
            .requireConditionIsMet(
                () -> isValidTagName(taggingRuleRequest.getTagName(), oldName, organizationId, batchMode),
                "Tag name must be non-empty and unique."
            )
            .requireConditionIsMet(
                () -> isValidDisplayedName(taggingRuleRequest.getDisplayedName()),
                "Displayed name must be non-empty and not longer than 1000 characters."
            )
            .requireConditionIsMet(
                () -> isValidDescription(taggingRuleRequest.getDescription()),
                "Description must be not longer than 4000 characters."
            )
            .requireConditionIsMet(
                () -> isValidComplexityRate(taggingRuleRequest.getComplexityRate()),
                "Complexity must be a numeric value and should not exceed 255 characters in length."
            )
            .requireConditionIsMet(
                () -> isValidPlatform(taggingRuleRequest.getPlatform()),
                String.format("Invalid platform %s", taggingRuleRequest.getPlatform())
            )
            .requireConditionIsMet(
                () -> isTrackedObjectTypeValid(taggingRuleRequest.getObjectType(), taggingRuleRequest.getPlatform()),
                String.format("TrackedObjectType %s is invalid for platform %s",
                    taggingRuleRequest.getObjectType() != null ? taggingRuleRequest.getObjectType().getTitle() : null,
                    taggingRuleRequest.getPlatform())
            )
            .requireConditionIsMet(
                () -> isConditionValid(taggingRuleRequest.getConditionType(), taggingRuleRequest.getCondition()),
                String.format("Condition %s of type %s is invalid", taggingRuleRequest.getCondition(), taggingRuleRequest.getConditionType())
            )
            .requireConditionIsMet(
                () -> isApplyConditionToInternalPayloadValid(taggingRuleRequest.isApplyConditionToInternalPayload(), taggingRuleRequest.getObjectType()),
                String.format("Use of internal payload cannot applied to object type %s", taggingRuleRequest.getObjectType())
            )
            .requireCollectionIsNotEmpty(
                taggingRuleRequest.getAgentIds(),
                String.format("Agents are not present for tag %s", taggingRuleRequest.getTagName())
            )
            .throwIfAtLeastOneErrorRegistered();
    }

    /**
     * Condition tests need only a valid object type for the platform and at least one agent, since
     * the test lists candidate objects rather than saving a rule.
     */
    public void validateTaggingRuleRequestForConditionTest(TaggingRuleRequest taggingRuleRequest) {
        Validator.requestValidator(true)
            .requireConditionIsMet(
                () -> isTrackedObjectTypeValid(taggingRuleRequest.getObjectType(), taggingRuleRequest.getPlatform()),
                String.format("TrackedObjectType %s is invalid for platform %s", taggingRuleRequest.getObjectType(), taggingRuleRequest.getPlatform())
            )
            .requireCollectionIsNotEmpty(
                taggingRuleRequest.getAgentIds(),
                String.format("Agents are not present for tag %s", taggingRuleRequest.getTagName())
            )
            .throwIfAtLeastOneErrorRegistered();
    }

    /**
     * Checks only that the expression parses for its condition type.
     */
    public void validateConditionTestRequest(ConditionTestRequest conditionTestRequest) {
        Validator.requestValidator(false)
            .requireConditionIsMet(
                () -> isConditionValid(conditionTestRequest.getType(), conditionTestRequest.getExpression()),
                String.format("Condition %s of type %s is invalid", conditionTestRequest.getExpression(), conditionTestRequest.getType())
            );
    }

    /**
     * Requires at least one agent system id in the exchange payload.
     */
    public void validateTaggingRuleDataExchange(TaggingRuleDataExchange taggingRuleDataExchange) {
        Validator.requestValidator(false)
            .requireCollectionIsNotEmpty(
                taggingRuleDataExchange.getAgentSystemIds(),
                String.format("Agents are not present for tag %s and platform %s", taggingRuleDataExchange.getTagName(), taggingRuleDataExchange.getPlatform())
            );
    }

    /**
     * Enforces exactly one tag: a null or empty list and a list of more than one both log the
     * problem and throw ApplicationException with the criteria in the message.
     */
    public void checkIfFetchedTagsAreValid(List<Tag> tags, TagSearchCriteria tagSearchCriteria) {
        if (CollectionUtils.isEmpty(tags)) {
            String message = "No tags found for the given criteria.";
            log.error("Error occurred while fetching tag. Criteria: {}. Reason: {}", tagSearchCriteria, message);
            throw new ApplicationException(String.format("Error occurred while fetching tag. Criteria: %s. Reason: %s", tagSearchCriteria, message));
        }

        if (tags.size() > 1) {
            String message = "Multiple tags found for the given criteria, expected only one.";
            log.error("Error occurred while fetching tag. Criteria: {}. Reason: {}", tagSearchCriteria, message);
            throw new ApplicationException(String.format("Error occurred while fetching tag. Criteria: %s. Reason: %s", tagSearchCriteria, message));
        }
    }

    ///// PRIVATE METHODS ////

    private boolean isValidTagName(String tagName, String oldTagName, String organizationId, boolean batchMode) {
        if (StringUtils.isBlank(tagName)) {
            return false;
        }
        // An edit that keeps the current name skips the lookup, because the rule's own tag would
        // otherwise count as a clash.
        if (StringUtils.isNotBlank(oldTagName) && tagName.equals(oldTagName)) {
            return true;
        }

        TagSearchCriteria tagSearchCriteria = new TagSearchCriteria(organizationId);
        tagSearchCriteria.setName(tagName);

        // Any existing tag with this name in the organization makes the name invalid.
        List<Tag> tags = tagDao.searchByCriteria(tagSearchCriteria, batchMode);
        return CollectionUtils.isEmpty(tags);
    }

    private boolean isValidDisplayedName(String description) {
        // Length is measured after trimming, so a 1000-character name padded with spaces still
        // passes; a whitespace-only name fails through isNotBlank.
        return StringUtils.isNotBlank(description) && description.trim().length() <= 1000;
    }

    private boolean isValidDescription(String description) {
        // A null or blank description is optional and valid.
        if (StringUtils.isBlank(description)) {
            return true;
        }
        return description.trim().length() <= 4_000;
    }

    private boolean isValidComplexityRate(String complexityRate) {
        // Only a null or empty value skips the check; a whitespace-only value reaches parseDouble
        // as an empty string after trim and is rejected.
        if (StringUtils.isEmpty(complexityRate)) {
            return true;
        }
        // The length limit applies to the untrimmed string, before parsing.
        if (complexityRate.length() > 255) {
            return false;
        }
        try {
            // Any form Double.parseDouble accepts passes, for example 3, 2.5 or 1e2; the parsed
            // value is discarded.
            Double.parseDouble(complexityRate.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private boolean isValidPlatform(Platform platform) {
        // The allowed platforms come from Platform.getAvailablePlatformsForSupportTool.
        return Platform.getAvailablePlatformsForSupportTool().contains(platform);
    }

    private boolean isTrackedObjectTypeValid(TrackedObjectType trackedObjectType, Platform platform) {
        // A null object type fails before the platform lookup runs; otherwise the type must be in
        // the set supported for that platform.
        return Optional.ofNullable(trackedObjectType).isPresent() &&
            TrackedObjectType.getSupportedObjectTypesForTaggingRules(platform).contains(trackedObjectType);
    }

    private boolean isApplyConditionToInternalPayloadValid(boolean applyConditionToInternalPayload, TrackedObjectType trackedObjectType) {
        // With the flag on, the object type must be in the internal-payload list; with the flag
        // off, any type passes here.
        if (applyConditionToInternalPayload) {
            return TrackedObjectType.getObjectTypesForTaggingRulesWithInternalPayload().contains(trackedObjectType);
        }
        return true;
    }

    private boolean isConditionValid(ConditionType conditionType, String condition) {
        // Blank conditions and missing types are rejected before dispatch, each with an error log.
        if (StringUtils.isBlank(condition)) {
            log.error("Empty condition: " + condition);
            return false;
        }
        if (conditionType == null) {
            log.error("Invalid conditionType: " + conditionType);
            return false;
        }
        switch (conditionType) {
            case REGEX:
                return isRegexValid(condition);
            case XPATH:
                return isXPathValid(condition);
            // Types other than REGEX and XPATH have no syntax check and are treated as invalid.
            default:
                log.error("Invalid conditionType: " + conditionType);
                return false;
        }
    }

    private boolean isRegexValid(String regex) {
        try {
            // Compiling with default flags is the whole check; the compiled pattern is not kept.
            Pattern.compile(regex);
            return true;
        } catch (PatternSyntaxException exception) {
            log.error("Invalid Regex: " + exception.getDescription());
            return false;
        }
    }

    private boolean isXPathValid(String xpathExpression) {
        try {
            log.debug("xpathExpression before normalization: {}", xpathExpression);

            // A new Saxon Processor is created per call and shared by the normalizer and the
            // compiler.
            Processor processor = new Processor();
            // The normalized expression, not the raw input, is what gets compiled, so validity is
            // judged on the normalized form.
            String normalizedXpath = new XpathEvaluator(processor).normalizeXPath(xpathExpression);

            XPathCompiler compiler = processor.newXPathCompiler();
            compiler.compile(normalizedXpath);

            log.debug("xpathExpression after normalization: {}", normalizedXpath);
            return true;
        } catch (SaxonApiException e) {
            log.error("Invalid XPath: " + e.getMessage());
        }
        return false;
    }

    public TaggingRuleValidator(final TagDao tagDao) {
        this.tagDao = tagDao;
    }
}
