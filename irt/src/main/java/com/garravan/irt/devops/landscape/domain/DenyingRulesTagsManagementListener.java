/*
 * Keeps the tag names stored in landscape transport denying rules in step with tag renames and
 * deletions within one organization. Both handlers load every landscape of the event's
 * organization and edit the three object-tag lists of each rule set in place. They persist a
 * landscape only when a list changed, re-serializing its additional data first. A deletion is
 * saved only for a user with the admin or landscape-manager role. Otherwise the handler collects
 * every tag still in use and fails with one message naming the tags and landscapes.
 */
package com.garravan.irt.devops.landscape.domain;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.LandscapeSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.AuthorizedUser;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.Tag;
import com.garravan.irt.common.model.devops.TransportDenyingRules;
import com.garravan.irt.common.model.enumeration.UserRole;
import com.garravan.irt.common.model.event.TagDeletedEvent;
import com.garravan.irt.common.model.event.TagUpdatedEvent;
import com.garravan.irt.dao.daowrapper.LandscapeDao;
import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@AllArgsConstructor
public class DenyingRulesTagsManagementListener {
    private final LandscapeDao landscapeDao;

    @EventListener
    @Transactional
    public void handleTagUpdatedEvent(TagUpdatedEvent tagUpdatedEvent) {
        log.debug("#handleTagUpdatedEvent(TagUpdatedEvent tagUpdatedEvent): {}", tagUpdatedEvent);

        LandscapeSearchCriteria landscapeSearchCriteria = new LandscapeSearchCriteria(tagUpdatedEvent.getOrganizationId());
        List<Landscape> landscapes = landscapeDao.searchByCriteria(landscapeSearchCriteria, tagUpdatedEvent.isBatchMode());

        for (Landscape landscape : landscapes) {

            // Landscapes without denying rules are skipped, so they are never re-serialized or
            // updated.
            Optional<TransportDenyingRules> transportDenyingRules = landscape.getDeserializedAdditionalData().getTransportDenyingRules();

            if (!transportDenyingRules.isPresent()) {
                continue;
            }

            boolean atLeastOneTagWasUpdated = updateTagName(tagUpdatedEvent, transportDenyingRules.get().getCommonCriteria().getObjectTags());
            // The non-short-circuit |= makes all three lists get renamed, even after the first one
            // changed.
            atLeastOneTagWasUpdated |= updateTagName(tagUpdatedEvent, transportDenyingRules.get().getDenyIfObjectExistsCriteria().getObjectTags());
            atLeastOneTagWasUpdated |= updateTagName(tagUpdatedEvent, transportDenyingRules.get().getAllowIfMatchesCriteria().getObjectTags());

            if (atLeastOneTagWasUpdated) {
                // The rules were changed only in the deserialized object, so they must be written
                // back into the additional data before the update; otherwise the rename would not
                // be saved.
                landscape.serializeAdditionalData();
                landscapeDao.update(landscape, tagUpdatedEvent.isBatchMode());
            }
        }
    }

    @EventListener
    @Transactional
    public void handleTagDeletedEvent(TagDeletedEvent tagDeletedEvent) {
        log.debug("#handleTagUpdatedEvent(TagUpdatedEvent tagDeletedEvent): {}", tagDeletedEvent);

        List<String> tagNames = Utils.getValuesList(tagDeletedEvent.getTags(), Tag::getName);

        LandscapeSearchCriteria landscapeSearchCriteria = new LandscapeSearchCriteria(tagDeletedEvent.getOrganizationId());
        List<Landscape> landscapes = landscapeDao.searchByCriteria(landscapeSearchCriteria, tagDeletedEvent.isBatchMode());

        // Maps each deleted tag name to the landscapes that referenced it, for the error message.
        // For example, tag "x" used in L1 and L2 gives "x" -> [L1, L2].
        Map<String, List<String>> tagNameToLandscapeNames = new HashMap<>();

        for (Landscape landscape : landscapes) {

            Optional<TransportDenyingRules> transportDenyingRules = landscape.getDeserializedAdditionalData().getTransportDenyingRules();

            if (!transportDenyingRules.isPresent()) {
                continue;
            }

            Set<String> deletedTags = deleteTagName(tagNames, transportDenyingRules.get().getCommonCriteria().getObjectTags());
            deletedTags.addAll(deleteTagName(tagNames, transportDenyingRules.get().getDenyIfObjectExistsCriteria().getObjectTags()));
            deletedTags.addAll(deleteTagName(tagNames, transportDenyingRules.get().getAllowIfMatchesCriteria().getObjectTags()));

            for (String deletedTag : deletedTags) {
                List<String> landscapeNames = tagNameToLandscapeNames.computeIfAbsent(deletedTag, k -> new ArrayList<>());
                landscapeNames.add(landscape.getName());
            }

            // Tags are removed from the in-memory rules either way, but the landscape is saved
            // only when the user holds one of the required roles.
            if (!deletedTags.isEmpty() && isUserAllowedToDeleteTags(tagDeletedEvent.getAuthorizedUser())) {
                landscape.serializeAdditionalData();
                landscapeDao.update(landscape, tagDeletedEvent.isBatchMode());
            }
        }

        // Thrown after the loop, so the message lists every affected tag and landscape at once. An
        // empty map (the tag is unused) lets any user delete it.
        if (!tagNameToLandscapeNames.isEmpty() && !isUserAllowedToDeleteTags(tagDeletedEvent.getAuthorizedUser())) {

            StringBuilder errorBuilder = new StringBuilder(
                String.format("User %s should have IRTAdmin or IRTLandscapeManager role to delete Tags:\n", tagDeletedEvent.getExecutedBy())
            );

            for (Map.Entry<String, List<String>> entry : tagNameToLandscapeNames.entrySet()) {
                String tagName = entry.getKey();
                List<String> landscapeNames = entry.getValue();

                errorBuilder.append(tagName);
                errorBuilder.append(" is used in the Landscapes: ");
                errorBuilder.append(StringUtils.join(landscapeNames, ", "));
                errorBuilder.append("\n");
            }

            throw new ApplicationException(errorBuilder.toString());
        }
    }

    /**
     * Collections.replaceAll swaps every occurrence and reports whether any matched. For example,
     * ["a","b","a"] with old "a" and new "c" becomes ["c","b","c"] and returns true.
     */
    private boolean updateTagName(TagUpdatedEvent tagUpdatedEvent, List<String> tagNames) {
        return Collections.replaceAll(tagNames, tagUpdatedEvent.getOldTagName(), tagUpdatedEvent.getTag().getName());
    }

    /**
     * Finds the rule's tags that are among the deleted names, then removes all their occurrences
     * from the rule list. For example, deleted ["x","y"] and rule ["x","z","x"] leave ["z"] and
     * return {"x"}.
     */
    private Set<String> deleteTagName(List<String> deletedTagNames, List<String> denyingRuleTagNames) {
        Set<String> tagsToDeleteFromDenyingRules = denyingRuleTagNames
            .stream()
            .filter(deletedTagNames::contains)
            .collect(Collectors.toSet());
        denyingRuleTagNames.removeAll(tagsToDeleteFromDenyingRules);
        return tagsToDeleteFromDenyingRules;
    }

    /**
     * Either role is enough; it decides both whether changes are saved and whether the deletion
     * handler fails.
     */
    private boolean isUserAllowedToDeleteTags(AuthorizedUser authorizedUser) {
        return authorizedUser.hasUserRole(UserRole.IRT_ADMIN.getName()) || authorizedUser.hasUserRole(UserRole.IRT_LANDSCAPE_MANAGER.getName());
    }
}
