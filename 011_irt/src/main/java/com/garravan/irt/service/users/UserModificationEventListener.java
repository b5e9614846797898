/*
 * Strips a user from the reviewer, executor and developer lists kept in landscape additional data
 * when Spring publishes a user update or deletion event. Both handlers load every landscape of the
 * event's organization through LandscapeDao and run the same removal helpers on each. Each helper
 * reports whether it removed anything, and a landscape is written back only when one of them did.
 * Landscape items are saved by the reviewer helper itself, apart from the landscape. Each handler
 * runs in one transaction, and the event's batch mode flag is passed to every DAO call.
 */
package com.garravan.irt.service.users;

import com.garravan.irt.common.dto.criteria.LandscapeSearchCriteria;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.User;
import com.garravan.irt.common.model.event.UserDeletedEvent;
import com.garravan.irt.common.model.event.UserUpdatedEvent;
import com.garravan.irt.dao.daowrapper.LandscapeDao;

import java.util.List;

import lombok.AllArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@AllArgsConstructor
public class UserModificationEventListener {

    private static final Logger log = LoggerFactory.getLogger(UserModificationEventListener.class);

    /**
     * The only data access used: it searches landscapes, updates items and updates landscapes.
     */
    private final LandscapeDao landscapeDao;

    @EventListener
    @Transactional
    public void handleUserUpdateEvent(UserUpdatedEvent event) {
        log.debug("#handleUserUpdateEvent(UserUpdatedEvent event): {}", event);
        boolean batchMode = event.isBatchMode();
        User oldUser = event.getOldUser();
        User updateUser = event.getUpdateUser();
        // The old user's email is the key for every removal below.
        String email = oldUser.getEmail();
        // A role counts as lost only when the old user allowed it and the updated one does not; a
        // user who never had it, or keeps it, gives false.
        boolean notTransportReviewerOrExecutorAnymore = oldUser.canBeTransportReviewerOrExecutor() && !updateUser.canBeTransportReviewerOrExecutor();
        // For example, old allows developer and new does not gives true here, while an unchanged
        // reviewer role leaves the flag above false, so only developer lists are touched.
        boolean notLandscapeDeveloperAnymore = oldUser.canBeLandscapeDeveloper() && !updateUser.canBeLandscapeDeveloper();
        log.debug("notTransportReviewerOrExecutorAnymore = {}, notLandscapeDeveloperAnymore = {}", notTransportReviewerOrExecutorAnymore, notLandscapeDeveloperAnymore);
        // If no role was lost, no landscapes are loaded and nothing is written.
        if (notTransportReviewerOrExecutorAnymore || notLandscapeDeveloperAnymore) {
            LandscapeSearchCriteria landscapeSearchCriteria = new LandscapeSearchCriteria(event.getOrganizationId());
            List<Landscape> landscapes = landscapeDao.searchByCriteria(landscapeSearchCriteria, batchMode);
            for (Landscape landscape : landscapes) {
                // Reset for each landscape, so a landscape is saved only if its own lists changed.
                boolean transportReviewerDeleted = false;
                boolean transportExecutorDeleted = false;
                boolean landscapeDeveloperDeleted = false;
                if (notTransportReviewerOrExecutorAnymore) {
                    // remove this user from transport reviewers (at landscape and at each landscape item) and from transport executors (at landscape)
                    transportReviewerDeleted = deleteTransportReviewer(landscape, email, batchMode);
                    transportExecutorDeleted = deleteTransportExecutor(landscape, email);
                }
                if (notLandscapeDeveloperAnymore) {
                    landscapeDeveloperDeleted = deleteLandscapeDeveloper(landscape, email);
                }
                updateLandscapeIfItWasModified(landscape, transportReviewerDeleted, transportExecutorDeleted, landscapeDeveloperDeleted, batchMode);
            }
        }
    }

    @EventListener
    @Transactional
    public void handleUserDeletedEvent(UserDeletedEvent event) {
        log.debug("#handleUserDeletedEvent(UserDeletedEvent event): {}", event);
        boolean batchMode = event.isBatchMode();
        // The technical id, not an email, is the key passed to the same removal helpers.
        String technicalId = event.getTechnicalId();
        LandscapeSearchCriteria landscapeSearchCriteria = new LandscapeSearchCriteria(event.getOrganizationId());
        List<Landscape> landscapes = landscapeDao.searchByCriteria(landscapeSearchCriteria, batchMode);
        for (Landscape landscape : landscapes) {
            // Unlike an update, a deletion removes the user from all three roles with no role
            // checks.
            boolean transportReviewerDeleted = deleteTransportReviewer(landscape, technicalId, batchMode);
            boolean transportExecutorDeleted = deleteTransportExecutor(landscape, technicalId);
            boolean landscapeDeveloperDeleted = deleteLandscapeDeveloper(landscape, technicalId);
            updateLandscapeIfItWasModified(landscape, transportReviewerDeleted, transportExecutorDeleted, landscapeDeveloperDeleted, batchMode);
        }
    }

    /**
     * Removes the key from the landscape's reviewer list and from each item's reviewer list; the
     * result covers only the landscape list.
     */
    private boolean deleteTransportReviewer(Landscape landscape, String email, boolean batchMode) {
        boolean transportReviewerDeleted = landscape.getDeserializedAdditionalData().getTransportReviewerEmails().remove(email);
        for (LandscapeItem landscapeItem : landscape.getLandscapeItems()) {
            boolean landscapeItemTransportReviewerDeleted = landscapeItem.getDeserializedAdditionalData().getReviewerEmails().remove(email);
            if (landscapeItemTransportReviewerDeleted) {
                // The edit was made on the deserialized data, so it is serialized before the item
                // is saved at once, whether or not the landscape is later saved.
                landscapeItem.serializeAdditionalData();
                landscapeDao.updateLandscapeItem(landscapeItem, batchMode);
                log.debug("landscape item {} ({}) is updated", landscapeItem.getAgentSystemId(), landscapeItem.getSystemDescription());
            }
        }
        return transportReviewerDeleted;
    }

    private boolean deleteTransportExecutor(Landscape landscape, String email) {
        return landscape.getDeserializedAdditionalData().getTransportExecutorEmails().remove(email);
    }

    /**
     * Returns true only if the developer collection reported a change on removal.
     */
    private boolean deleteLandscapeDeveloper(Landscape landscape, String email) {
        return landscape.getDeserializedAdditionalData().getLandscapeDevelopers().remove(email);
    }

    private void updateLandscapeIfItWasModified(Landscape landscape, boolean transportReviewerDeleted, boolean transportExecutorDeleted, boolean landscapeDeveloperDeleted, boolean batchMode) {
        // Skipping unchanged landscapes avoids a write for each landscape in the organization.
        if (transportReviewerDeleted || transportExecutorDeleted || landscapeDeveloperDeleted) {
            // Serializes the edited data before the update, as is done for items.
            landscape.serializeAdditionalData();
            landscapeDao.update(landscape, batchMode);
            log.debug("landscape {} is updated", landscape.getName());
        }
    }
}
