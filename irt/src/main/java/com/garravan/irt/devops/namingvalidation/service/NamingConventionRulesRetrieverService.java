/*
 * Reads back the naming-convention rules stored for an agent and reports their current effect on
 * tracked objects. It resolves the agent and converts the stored CSV to rows for display. It then
 * queries the DAOs for objects linked to the per-agent fallback tag, object counts per rule tag,
 * and objects linked to more than one rule tag. A missing record or an empty row list
 * short-circuits to existingRules false. Otherwise the result carries the rows, the counts, the
 * untagged objects and a text warning listing every object with several tags.
 */
package com.garravan.irt.devops.namingvalidation.service;

import com.garravan.irt.common.dto.criteria.TagSearchCriteria;
import com.garravan.irt.common.facade.AgentServiceFacade;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Tag;
import com.garravan.irt.common.model.ctt.TrackedObjectShortInfo;
import com.garravan.irt.common.model.devops.namingvalidation.NamingConventionRuleTagWithObjectsCount;
import com.garravan.irt.common.model.devops.namingvalidation.NamingConventionRules;
import com.garravan.irt.common.model.devops.namingvalidation.TrackedObjectShortInfoWithTagNames;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.NamingConventionRulesDao;
import com.garravan.irt.dao.daowrapper.TagDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.devops.namingvalidation.domain.NamingConventionRuleCsvRow;
import com.garravan.irt.devops.namingvalidation.domain.NamingConventionRuleCsvRowConverter;
import com.garravan.irt.devops.namingvalidation.dto.ExistingNamingConventionRulesResponse;
import com.garravan.irt.devops.namingvalidation.exception.NamingConventionRulesException;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Holds no per-call state; everything is computed from the arguments and the four injected
 * collaborators.
 */
@Service
public class NamingConventionRulesRetrieverService {

    private static final Logger log = LoggerFactory.getLogger(NamingConventionRulesRetrieverService.class);

    private final NamingConventionRulesDao namingConventionRulesDao;
    private final TrackedObjectDao trackedObjectDao;
    private final TagDao tagDao;
    private final AgentServiceFacade agentServiceFacade;

    /**
     * The agent check runs before the rules lookup, so an unknown agent throws even when no rules
     * are stored for it.
     */
    public ExistingNamingConventionRulesResponse getExistingNamingConventionRules(String agentId, String organizationId, boolean batchMode) {
        // A null agent from the facade becomes a NamingConventionRulesException rather than a
        // later NullPointerException on getSystemId().
        Agent agent = Optional.ofNullable(agentServiceFacade.getById(agentId, organizationId, batchMode)).orElseThrow(() -> new NamingConventionRulesException("AgentId is missing."));
        // Stays empty unless some object is linked to more than one rule tag.
        String nonBlockingValidationWarningRelatedToMultipleTagsPerObject = "";

        // Starts empty so the response holds an empty list, not null, when the fallback tag is not
        // found exactly once.
        List<TrackedObjectShortInfo> unTaggedTrackedObjectShortInfos = new ArrayList<>();
        NamingConventionRules namingConventionRules = namingConventionRulesDao.getByAgentId(agentId, batchMode);

        // No stored record for the agent means no rules, reported as existingRules false with no
        // other fields set.
        if (!Optional.ofNullable(namingConventionRules).isPresent()) {
            return ExistingNamingConventionRulesResponse.builder().existingRules(false).build();
        }

        List<NamingConventionRuleCsvRow> namingConventionRulesCsvRows =
            NamingConventionRuleCsvRowConverter.convertCsvStringToObjectForDisplay(namingConventionRules.getRulesCsv());

        // A stored record whose CSV converts to no rows is treated the same as having no record.
        if (namingConventionRulesCsvRows.isEmpty()) {
            return ExistingNamingConventionRulesResponse.builder().existingRules(false).build();
        }

        // The distinct object types of the stored rows scope all three queries below. valueOf
        // throws IllegalArgumentException for a type string that names no TrackedObjectType
        // constant.
        Set<TrackedObjectType> trackedObjectTypes = namingConventionRulesCsvRows.stream().map(namingConventionRuleCsvRow -> TrackedObjectType.valueOf(namingConventionRuleCsvRow.getObjectType())).collect(Collectors.toSet());

        // Same name format that NamingConventionRulesLinkService uses for its fallback tag, so
        // system id abc gives 'abc:no-naming-validation'.
        String nameOfUnMatchedObjectsTag = agent.getSystemId() + ":no-naming-validation";

        List<Tag> unMatchedObjectsTags = tagDao.searchByCriteria(TagSearchCriteria.builder(organizationId).name(nameOfUnMatchedObjectsTag).build(), batchMode);

        NamingConventionRuleTagWithObjectsCount namingConventionRuleTagWithUntaggedObjectsCount = NamingConventionRuleTagWithObjectsCount.builder().tagName(nameOfUnMatchedObjectsTag).build();

        // Untagged objects are loaded only when exactly one tag in the organization has this name;
        // zero or several matches leave the list empty.
        if (unMatchedObjectsTags.size() == 1) {
            unTaggedTrackedObjectShortInfos = trackedObjectDao.getUnTaggedObjectsByAgentAndObjectTypes(agentId, trackedObjectTypes, unMatchedObjectsTags.get(0).getId(), batchMode);
            namingConventionRuleTagWithUntaggedObjectsCount.setObjectsCount(unTaggedTrackedObjectShortInfos.size());
        }

        // Per-tag object counts come straight from the DAO, limited to this agent and these object
        // types.
        List<NamingConventionRuleTagWithObjectsCount> namingConventionRuleTagsWithTaggedObjectsCounts =
            tagDao.getTagToObjectCountByAgentAndObjectTypes(agentId, trackedObjectTypes, batchMode);

        // Objects the DAO finds linked to two or more rule tags; each entry carries the names of
        // its resolved tags.
        List<TrackedObjectShortInfoWithTagNames> trackedObjectsLinkedWithMoreThanOneNamingConventionRuleTag =
            tagDao.getTrackedObjectsLinkedWithMoreThanOneNamingConventionRuleTag(agentId, trackedObjectTypes, batchMode);

        if (!trackedObjectsLinkedWithMoreThanOneNamingConventionRuleTag.isEmpty()) {

            // The header states how many objects conflict, and each object then adds one line. An
            // object named orders in group 7 with tags A and B gives: 2 tags were resolved for
            // <lowercased type title> orders (group id: 7): ['A', 'B']. The tag names are joined
            // with ', ' inside the quotes.
            String errorMessage = String.format("Current set of naming convention rules leads to inconsistency for %d objects. " +
                                                    "It's expected to have no more than 1 tag resolved for object:\n", trackedObjectsLinkedWithMoreThanOneNamingConventionRuleTag.size());
            StringBuilder errorDetails = new StringBuilder();
            trackedObjectsLinkedWithMoreThanOneNamingConventionRuleTag
                .forEach(trackedObjectLinkedWithMoreThanOneNamingConventionRuleTag -> errorDetails.append(String
                                                                                                              .format(
                                                                                                                  "%d tags were resolved for %s %s (group id: %s): ['%s']\n",
                                                                                                                  trackedObjectLinkedWithMoreThanOneNamingConventionRuleTag.getResolvedTagsForCurrentObject()
                                                                                                                      .size(),
                                                                                                                  trackedObjectLinkedWithMoreThanOneNamingConventionRuleTag
                                                                                                                      .getTrackedObjectType()
                                                                                                                      .getTitle()
                                                                                                                      .toLowerCase(),
                                                                                                                  trackedObjectLinkedWithMoreThanOneNamingConventionRuleTag.getName(),
                                                                                                                  trackedObjectLinkedWithMoreThanOneNamingConventionRuleTag.getGroupId(),
                                                                                                                  String.join("', '", trackedObjectLinkedWithMoreThanOneNamingConventionRuleTag
                                                                                                                      .getResolvedTagsForCurrentObject())
                                                                                                              )
                ));

            // Each conflicting object appends a line, so the details are non-empty whenever the
            // list is. The message is logged and returned as a warning rather than thrown, so the
            // response still reports existingRules true.
            if (StringUtils.isNotEmpty(errorDetails)) {
                log.error(errorMessage + errorDetails);
                nonBlockingValidationWarningRelatedToMultipleTagsPerObject = errorMessage + errorDetails;
            }
        }

        // existingRules is true whenever at least one rule row exists, even if no object is linked
        // to any tag yet.
        return ExistingNamingConventionRulesResponse.builder()
            .existingRules(true)
            .namingConventionRulesCsvRows(namingConventionRulesCsvRows)
            .namingConventionRuleTagsWithObjectsCount(namingConventionRuleTagsWithTaggedObjectsCounts)
            .nonBlockingValidationWarningRelatedToMultipleTagsPerObject(nonBlockingValidationWarningRelatedToMultipleTagsPerObject)
            .untaggedTrackedObjects(unTaggedTrackedObjectShortInfos)
            .build();
    }

    public NamingConventionRulesRetrieverService(
        final NamingConventionRulesDao namingConventionRulesDao,
        final TrackedObjectDao trackedObjectDao,
        final TagDao tagDao,
        final AgentServiceFacade agentServiceFacade) {
        this.namingConventionRulesDao = namingConventionRulesDao;
        this.trackedObjectDao = trackedObjectDao;
        this.tagDao = tagDao;
        this.agentServiceFacade = agentServiceFacade;
    }
}
