/*
 * Reacts to tracked-object creation events by tagging the new object's group according to CSV
 * naming rules stored for the event's agent. The handler filters by supported object type, loads
 * the agent's rules, and asks getMatchingNamingConventionRulesCsvRows for every CSV row whose type
 * matches and whose name validation passes. Matching rows resolve by name to existing tags in the
 * object's organization, and each of those tags is linked to the object's group. With no matching
 * row, the object goes under a per-agent fallback tag, which is reused if exactly one exists and
 * otherwise created and registered against the agent through linkUntaggedObjectsWithNoMatchingTag.
 * The event's batch flag is passed unchanged to every DAO call.
 */
package com.garravan.irt.devops.namingvalidation.listener;

import com.garravan.irt.common.dto.criteria.TagSearchCriteria;
import com.garravan.irt.common.model.Tag;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.ctt.tag.TagScope;
import com.garravan.irt.common.model.devops.namingvalidation.NamingConventionRules;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.event.TrackedObjectCreatedEvent;
import com.garravan.irt.dao.daowrapper.AgentToNamingConventionRuleTagDao;
import com.garravan.irt.dao.daowrapper.NamingConventionRulesDao;
import com.garravan.irt.dao.daowrapper.TagDao;
import com.garravan.irt.devops.namingvalidation.constants.NamingConventionRulesConstants;
import com.garravan.irt.devops.namingvalidation.domain.NamingConventionRuleCsvRow;
import com.garravan.irt.devops.namingvalidation.domain.validators.ObjectNamingConventionRulesValidator;
import com.opencsv.CSVParserBuilder;
import com.opencsv.CSVReader;
import com.opencsv.CSVReaderBuilder;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class TrackedObjectCreationListener {

    private final NamingConventionRulesDao namingConventionRulesDao;
    private final TagDao tagDao;
    private final AgentToNamingConventionRuleTagDao agentToNamingConventionRuleTagDao;

    @EventListener
    public void initOnTrackedObjectCreation(TrackedObjectCreatedEvent trackedObjectCreatedEvent) {

        boolean batchMode = trackedObjectCreatedEvent.isBatchMode();

        TrackedObject trackedObject = trackedObjectCreatedEvent.getNewTrackedObject();

        // Objects of unsupported types return before any DAO call, so they get neither rule tags
        // nor the fallback tag.
        if (!NamingConventionRulesConstants.SUPPORTED_OBJECT_TYPES.contains(trackedObject.getObjectType())) {
            log.trace("Created tracked object {} doesn't support namingConventionRules validation. Object tagging won't be implemented.", trackedObject.getName());
            return;
        } else {
            // A null result means the agent has no rules; the object is then left untagged rather
            // than given the fallback tag.
            NamingConventionRules namingConventionRules = namingConventionRulesDao.getByAgentId(trackedObjectCreatedEvent.getAgent().getId(), batchMode);
            if (!Optional.ofNullable(namingConventionRules).isPresent()) {
                log.trace("There are no naming convention rules for selected agent id {} , tracked object name {}", trackedObjectCreatedEvent.getAgent().getId(), trackedObject.getName());
                return;
            }
            log.debug("start initOnTrackedObjectCreation -- {}", trackedObject.getName());
            // An empty list covers both "no row matched" and any CSV read or parse failure,
            // because the helper swallows exceptions.
            List<NamingConventionRuleCsvRow> namingConventionRulesCsvRows = getMatchingNamingConventionRulesCsvRows(namingConventionRules, trackedObject);

            if (namingConventionRulesCsvRows.isEmpty()) {

                // The fallback tag name comes from the agent's system id: for example, system id
                // SYS1 gives SYS1:no-naming-validation, so all unmatched objects of one agent
                // share one tag.
                String nameOfUnMatchedObjectsTag = trackedObjectCreatedEvent.getAgent().getSystemId() + ":no-naming-validation";

                List<Tag> tags = tagDao.searchByCriteria(TagSearchCriteria.builder(trackedObject.getOrganizationId())
                        .name(nameOfUnMatchedObjectsTag)
                        .build(), batchMode);
                // With two or more tags of that name, nothing is linked and the object stays
                // untagged; only zero or exactly one existing tag leads to a link.
                if (!tags.isEmpty() && tags.size() > 1) {
                    log.debug("there is more than one tag for unmatched tags {}", tags.size());
                } else if (tags.isEmpty()) {
                    // The first unmatched object for this agent creates the tag; later ones find
                    // it by name in the search above and take the reuse branch.
                    linkUntaggedObjectsWithNoMatchingTag(
                            nameOfUnMatchedObjectsTag,
                            trackedObject,
                            trackedObject.getOrganizationId(),
                            trackedObjectCreatedEvent.getAgent().getId(),
                            batchMode
                    );
                    log.debug("unmatched tag created and object tagged {}", trackedObject.getName());
                } else {
                    tagDao.insertTagToTrackedObjectGroupLink(tags.get(0).getId(), trackedObject.getGroupId(), batchMode);
                    log.debug("unmatched tag reused and object tagged {}", trackedObject.getName());
                }
            } else {
                // Several rows may carry the same tag name, so collecting into a set removes
                // duplicate names before the lookup.
                Set<String> namingConventionRuleTagNames = namingConventionRulesCsvRows.stream()
                        .map(NamingConventionRuleCsvRow::getName)
                        .collect(Collectors.toSet());
                // Only tags that already exist are linked; a rule name with no tag in the
                // organization is skipped, and no tag is created here.
                List<Tag> tags = tagDao.selectByNamesAndOrganizationId(namingConventionRuleTagNames, trackedObject.getOrganizationId(), batchMode);
                if (Optional.ofNullable(tags).isPresent() && !tags.isEmpty()) {
                    // A failing link stops the loop, so any tags after it stay unlinked; the error
                    // is logged and not rethrown to the event publisher.
                    try {
                        tags.forEach(tag -> {
                            tagDao.insertTagToTrackedObjectGroupLink(tag.getId(), trackedObject.getGroupId(), batchMode);
                            log.debug("tagged trackedObject name {} tag id -- {}", trackedObject.getName(), tag.getId());
                        });
                    } catch (Exception e) {
                        log.error(e.getMessage() + ",groupId {}", trackedObject.getGroupId());
                    }
                } else {
                    log.debug("There were no tags found for tracked Object-- {}.", trackedObject.getName());
                }
            }
        }
    }

    private void linkUntaggedObjectsWithNoMatchingTag(
            String nameOfUnMatchedObjectsTag,
            TrackedObject untaggedObject,
            String organizationId,
            String agentId,
            boolean batchMode
    ) {
        // The tag is scoped to the object's organization, matching the organization used when
        // searching for an existing fallback tag.
        Tag tagForUnMatchedObjects = Tag.builder()
                .name(nameOfUnMatchedObjectsTag)
                .creationDate(new Date())
                .createdBy("SYSTEM")
                .technical(true)
                .tagScope(TagScope.NAMING_VALIDATION_RULE)
                .organizationId(organizationId)
                .build();
        // The next two calls read the tag's id after this insert, so it must come first; the agent
        // link lets the cleanup service find and delete this tag later.
        tagDao.insert(tagForUnMatchedObjects, batchMode);
        agentToNamingConventionRuleTagDao.insert(tagForUnMatchedObjects.getId(), agentId, batchMode);
        tagDao.insertTagToTrackedObjectGroupLink(tagForUnMatchedObjects.getId(), untaggedObject.getGroupId(), batchMode);
    }


    /**
     * Returns every CSV row whose object type equals the tracked object's type and whose rules
     * accept the object's name, or an empty list when none match or reading fails.
     */
    private List<NamingConventionRuleCsvRow> getMatchingNamingConventionRulesCsvRows(NamingConventionRules namingConventionRules,
                                                                                     TrackedObject trackedObject) {
        boolean result = false;
        log.debug("start getMatchingNamingConventionRulesCsvRows -- trackedObjectName {} ", trackedObject.getName());

        List<NamingConventionRuleCsvRow> namingConventionRulesCsvRows = new ArrayList<>();
        // Rules are ';'-separated, with '|' as the escape character, one rule per line, read from
        // the CSV text held on the rules record.
        try (CSVReader reader = new CSVReaderBuilder(new StringReader(namingConventionRules.getRulesCsv()))
                .withCSVParser(new CSVParserBuilder()
                        .withEscapeChar('|')
                        .withSeparator(';')
                        .build())
                .build()) {
            String[] nextLine;
            while ((nextLine = reader.readNext()) != null) {
                // Column 0 holds the tag name and column 1 an enum constant name; a line with
                // fewer than two columns throws, and the whole read then yields an empty result.
                String tagName = nextLine[0];
                String objectType = nextLine[1];
                // valueOf throws on an unknown type name, which the catch below turns into an
                // empty result for all rows, not just the bad one.
                if (!TrackedObjectType.valueOf(objectType).equals(trackedObject.getObjectType())) {
                    continue;
                }
                log.debug("record from namingConventionRules csv imported from db -- {} ", Arrays.asList(nextLine));
                NamingConventionRuleCsvRow namingConventionRuleCsvRow = NamingConventionRuleCsvRow.createNamingConventionRuleCsvRow(
                        nextLine,
                        tagName,
                        objectType
                );
                // Each row is validated alone as a singleton list, so every passing row is kept
                // rather than only the first.
                boolean validateTrackedObjectName = ObjectNamingConventionRulesValidator.validateTrackedObjectName(Collections.singletonList(namingConventionRuleCsvRow), trackedObject.getName());
                if (validateTrackedObjectName) {
                    namingConventionRulesCsvRows.add(namingConventionRuleCsvRow);
                }
            }
            if (!namingConventionRulesCsvRows.isEmpty()) {
                result = true;
                log.debug("finish getMatchingNamingConventionRulesCsvRows -- result {} , list size {} ", result, namingConventionRulesCsvRows.size());
                return namingConventionRulesCsvRows;
            }
        } catch (Exception e) {
            log.error(e.getMessage());
        }
        return new ArrayList<>();
    }
}
