/*
 * Carries the data for creating a composite landscape: the landscape itself, the objects across
 * its branch, binary link requests, technical tags with their links, and the events to publish.
 * Instances are built with the Lombok builder. The hand-written list getters replace a null list
 * with an empty one on first read, so callers can append to the result without null checks. The
 * getter for the objects across the branch is Lombok-generated and returns whatever was set, which
 * may be null.
 */
package com.garravan.irt.devops.landscape.domain;

import com.garravan.irt.common.model.Tag;
import com.garravan.irt.common.model.TagToTrackedObjectGroupLink;
import com.garravan.irt.common.model.devops.CompositeLandscape;
import com.garravan.irt.common.model.devops.ObjectAcrossTheBranchOfCompositeLandscape;
import com.garravan.irt.common.model.event.AbstractEvent;
import com.garravan.irt.devops.landscape.dto.request.AddBinaryLandscapeLinkRequest;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

import java.util.ArrayList;
import java.util.List;

@Getter
@Builder
@ToString
@AllArgsConstructor
public class CreateCompositeLandscapeCommand {
    private CompositeLandscape compositeLandscapeToCreate;
    /**
     * Has no lazy getter, so this list stays null when the builder never sets it.
     */
    private List<ObjectAcrossTheBranchOfCompositeLandscape> objectsAcrossTheBranchOfCompositeLandscape;
    private List<AddBinaryLandscapeLinkRequest> binaryLandscapeLinksToCreate;
    private List<Tag> technicalTagsToCreate;
    private List<TagToTrackedObjectGroupLink> technicalTagLinksToCreate;
    private List<AbstractEvent> eventsToSend;

    /**
     * Overrides the Lombok getter: the first call on a null field stores a new ArrayList on the
     * command, and later calls return that same list, so items a caller adds stay on the command.
     * The three getters below work the same way.
     */
    public List<AddBinaryLandscapeLinkRequest> getBinaryLandscapeLinksToCreate() {
        if (this.binaryLandscapeLinksToCreate == null) {
            this.binaryLandscapeLinksToCreate = new ArrayList<>();
        }
        return binaryLandscapeLinksToCreate;
    }

    public List<Tag> getTechnicalTagsToCreate() {
        if (this.technicalTagsToCreate == null) {
            this.technicalTagsToCreate = new ArrayList<>();
        }
        return technicalTagsToCreate;
    }

    public List<TagToTrackedObjectGroupLink> getTechnicalTagLinksToCreate() {
        if (this.technicalTagLinksToCreate == null) {
            this.technicalTagLinksToCreate = new ArrayList<>();
        }
        return technicalTagLinksToCreate;
    }

    public List<AbstractEvent> getEventsToSend() {
        if (this.eventsToSend == null) {
            this.eventsToSend = new ArrayList<>();
        }
        return eventsToSend;
    }
}
