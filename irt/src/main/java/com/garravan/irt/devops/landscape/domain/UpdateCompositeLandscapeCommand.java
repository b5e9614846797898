/*
 * Holds the inputs for one update of a composite landscape: the landscape itself, two
 * reinitialization flags, the new and existing cross-branch objects, technical tags and links to
 * create or delete, and events to send. It is filled through the Lombok builder or all-args
 * constructor and then read through getters.
 */
package com.garravan.irt.devops.landscape.domain;

import com.garravan.irt.common.model.Tag;
import com.garravan.irt.common.model.TagToTrackedObjectGroupLink;
import com.garravan.irt.common.model.devops.CompositeLandscape;
import com.garravan.irt.common.model.devops.ObjectAcrossTheBranchOfCompositeLandscape;
import com.garravan.irt.common.model.event.AbstractEvent;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

import java.util.ArrayList;
import java.util.List;

@Getter
@AllArgsConstructor
@Builder
@ToString
public class UpdateCompositeLandscapeCommand {

    private CompositeLandscape compositeLandscapeToUpdate;
    private boolean requiresObjectNameMappingReinitialization;
    private List<ObjectAcrossTheBranchOfCompositeLandscape> newObjectsAcrossTheBranchOfCompositeLandscape;
    private List<ObjectAcrossTheBranchOfCompositeLandscape> existentObjectsAcrossTheBranchOfCompositeLandscape;
    private boolean requiresTechnicalTagsReinitialization;
    private List<String> technicalTagIdsToDelete;
    private List<Tag> technicalTagsToCreate;
    private List<TagToTrackedObjectGroupLink> technicalTagLinksToCreate;
    private List<AbstractEvent> eventsToSend;

    public List<AbstractEvent> getEventsToSend() {
        if (eventsToSend == null) {
            eventsToSend = new ArrayList<>();
        }
        return eventsToSend;
    }
}
