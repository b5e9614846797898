/*
 * Handles user update and delete events by removing the user's identifier from the
 * transport-reviewer and developer lists of every landscape in the event's organization. For an
 * update it acts only when the user has lost the ability to be a transport reviewer or a landscape
 * developer; for a deletion it always scans. Each removal edits the deserialized additional data,
 * then reserializes it and saves it through LandscapeDao, passing on the event's batch mode. Both
 * handlers are transactional, so item and landscape updates belong to one transaction.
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class UserModificationEventListener {

    private static final Logger log = LoggerFactory.getLogger(UserModificationEventListener.class);

    //FIELDS

    private final LandscapeDao landscapeDao;

    //PUBLIC API

    @EventListener
    @Transactional
    public void handleUserUpdateEvent(UserUpdatedEvent event) {
        log.debug("#handleUserUpdateEvent(UserUpdatedEvent event): {}", event);

        // The batch mode flag is passed to every LandscapeDao call made for this event.
        boolean batchMode = event.isBatchMode();

        User oldUser = event.getOldUser();
        User updateUser = event.getUpdateUser();
        // The old email is the value removed from the lists, since the lists hold emails.
        String email = oldUser.getEmail();

        // Each flag is true only when the capability goes from present to absent; gaining or
        // keeping it leaves the flag false.
        boolean notTransportReviewerAnymore = oldUser.canBeTransportReviewer() && !updateUser.canBeTransportReviewer();
        boolean notLandscapeDeveloperAnymore = oldUser.canBeLandscapeDeveloper() && !updateUser.canBeLandscapeDeveloper();
        log.debug("notTransportReviewerAnymore = {}, notLandscapeDeveloperAnymore = {}", notTransportReviewerAnymore, notLandscapeDeveloperAnymore);

        // If neither capability was lost, no landscape is loaded or written.
        if (!notTransportReviewerAnymore && !notLandscapeDeveloperAnymore) {
            return;
        }

        LandscapeSearchCriteria landscapeSearchCriteria = new LandscapeSearchCriteria(event.getOrganizationId());
        List<Landscape> landscapes = landscapeDao.searchByCriteria(landscapeSearchCriteria, batchMode);

        for (Landscape landscape : landscapes) {
            boolean transportReviewerDeleted = false;
            boolean landscapeDeveloperDeleted = false;
            // Only the kinds of removal that apply to the lost capability are attempted.
            if (notTransportReviewerAnymore) {
                transportReviewerDeleted = deleteTransportReviewer(landscape, email, batchMode);
            }
            if (notLandscapeDeveloperAnymore) {
                landscapeDeveloperDeleted = deleteLandscapeDeveloper(landscape, email);
            }
            // Each landscape is saved at most once, after both removals.
            updateLandscapeIfItWasModified(landscape, transportReviewerDeleted, landscapeDeveloperDeleted, batchMode);
        }
    }

    @EventListener
    @Transactional
    public void handleUserDeletedEvent(UserDeletedEvent event) {
        log.debug("#handleUserDeletedEvent(UserDeletedEvent event): {}", event);

        boolean batchMode = event.isBatchMode();
        // For a deleted user, the technical id is the value removed from the reviewer and
        // developer lists.
        String technicalId = event.getTechnicalId();
        LandscapeSearchCriteria landscapeSearchCriteria = new LandscapeSearchCriteria(event.getOrganizationId());
        List<Landscape> landscapes = landscapeDao.searchByCriteria(landscapeSearchCriteria, batchMode);

        for (Landscape landscape : landscapes) {
            // Both removals run on every landscape, with no capability check.
            boolean transportReviewerDeleted = deleteTransportReviewer(landscape, technicalId, batchMode);
            boolean landscapeDeveloperDeleted = deleteLandscapeDeveloper(landscape, technicalId);
            updateLandscapeIfItWasModified(landscape, transportReviewerDeleted, landscapeDeveloperDeleted, batchMode);
        }
    }

    /**
     * The result reports only the landscape-level reviewer list. Reviewer lists on items are saved
     * inside the loop on their own, so items can be persisted even when this returns false.
     */
    private boolean deleteTransportReviewer(Landscape landscape, String email, boolean batchMode){
        boolean transportReviewerDeleted = landscape.getDeserializedAdditionalData().getTransportReviewerEmails().remove(email);

        for (LandscapeItem landscapeItem : landscape.getLandscapeItems()) {
            boolean landscapeItemTransportReviewerDeleted = landscapeItem.getDeserializedAdditionalData().getReviewerEmails().remove(email);
            if (landscapeItemTransportReviewerDeleted) {
                // The item is reserialized before the save so that the stored form reflects the
                // removal.
                landscapeItem.serializeAdditionalData();
                landscapeDao.updateLandscapeItem(landscapeItem, batchMode);
                log.debug("landscape item {} ({}) is updated", landscapeItem.getAgentSystemId(), landscapeItem.getSystemDescription());
            }
        }

        return transportReviewerDeleted;
    }

    private boolean deleteLandscapeDeveloper(Landscape landscape, String email) {
        // Returns true when the email was in the developer list; the caller uses this to decide
        // whether to save.
        return landscape.getDeserializedAdditionalData().getLandscapeDevelopers().remove(email);
    }
    private void updateLandscapeIfItWasModified(Landscape landscape, boolean transportReviewerDeleted, boolean landscapeDeveloperDeleted, boolean batchMode) {
        // Landscapes with nothing removed are skipped, so unchanged rows are never written.
        if (transportReviewerDeleted || landscapeDeveloperDeleted) {
            // The data is reserialized first so that the saved landscape contains the edited
            // lists.
            landscape.serializeAdditionalData();
            landscapeDao.update(landscape, batchMode);
            log.debug("landscape {} is updated", landscape.getName());
        }
    }

    //CONSTRUCTORS

    public UserModificationEventListener(final LandscapeDao landscapeDao) {
        this.landscapeDao = landscapeDao;
    }
}
