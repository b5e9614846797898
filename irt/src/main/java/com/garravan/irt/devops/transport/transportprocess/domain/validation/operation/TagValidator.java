/*
 * Adds warnings to a transport's source items when their tracked objects carry a tag listed among
 * the landscape's validation tags. The tag names come from the landscape's additional data, and
 * the facade is asked to initialise tags on the source tracked objects. The method then builds a
 * map from tracked object id to warning text. Each source transport item whose tracked object id
 * is in the map gets the text appended to its validation warnings. The transport's item data is
 * changed in place and nothing is returned.
 */
package com.garravan.irt.devops.transport.transportprocess.domain.validation.operation;

import com.garravan.irt.common.facade.TrackedObjectsServiceFacade;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.Tag;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.transport.Transport;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class TagValidator {

    private static final Logger log = LoggerFactory.getLogger(TagValidator.class);

    /**
     * Arguments in order: the matching tag name, then the tracked object's name.
     */
    private static final String WARNING_MESSAGE
        = "Validation tag %s is linked to object %s. Please review the transport configurations accordingly.";

    private final TrackedObjectsServiceFacade trackedObjectsServiceFacade;

    /**
     * batchMode is used only when calling the facade's initTags.
     */
    public void createWarningsIfObjectsAreLinkedWithLandscapeValidationTags(Transport transport, boolean batchMode) {
        log.debug("#createWarningsIfObjectsAreLinkedWithLandscapeValidationTags: transport={}", transport.getName());
        Landscape landscape = transport.getLandscape();
        List<String> transportValidationTags = landscape.getDeserializedAdditionalData().getTransportValidationTags();
        // An empty or null tag list returns before the facade is called, leaving the transport
        // unchanged.
        if (CollectionUtils.isEmpty(transportValidationTags)) {
            log.debug("Transport validation tags are empty for landscape: {}", landscape.getName());
            return;
        }
        // A set collapses duplicate tag names and makes each lookup in the loop constant time.
        Set<String> uniqueTransportValidationTags = new HashSet<>(transportValidationTags);
        List<TrackedObject> sourceTrackedObjects = transport.getSourceTrackedObjects();
        // Called before the loop below reads each object's tags, with the transport's organization
        // id and the batch flag.
        trackedObjectsServiceFacade.initTags(sourceTrackedObjects, transport.getOrganizationId(), batchMode);
        // Holds at most one message per object: when an object has several listed tags, put
        // overwrites, so only the message for the last matching tag in stream order remains.
        Map<String, String> trackedObjectIdToTagValidationWarnings = new HashMap<>();
        sourceTrackedObjects.forEach(
            sourceTrackedObject ->
                sourceTrackedObject.getTags().stream()
                                   .map(Tag::getName)
                                   .filter(uniqueTransportValidationTags::contains)
                                   .forEach(
                                       tagOfTrackedObject -> trackedObjectIdToTagValidationWarnings.put(
                                           sourceTrackedObject.getId(),
                                           String.format(WARNING_MESSAGE, tagOfTrackedObject, sourceTrackedObject.getName())
                                       )
                                   )
        );
        // Without any match, the source items are left untouched.
        if (trackedObjectIdToTagValidationWarnings.isEmpty()) {
            log.debug("No warnings for transportValidationTags, transport {}", transport.getName());
            return;
        }
        transport.getSourceTransportItems().forEach(
            sourceTransportItem -> {
                // Items whose tracked object has no entry get null and are skipped; several items
                // sharing one tracked object id each receive the same message.
                String warningMessage = trackedObjectIdToTagValidationWarnings.get(sourceTransportItem.getTrackedObjectId());
                if (StringUtils.isNotBlank(warningMessage)) {
                    // The message is appended and existing warnings are kept.
                    sourceTransportItem.getDeserializedAdditionalData().getValidationWarnings().add(warningMessage);
                }
            }
        );
    }

    public TagValidator(final TrackedObjectsServiceFacade trackedObjectsServiceFacade) {
        this.trackedObjectsServiceFacade = trackedObjectsServiceFacade;
    }
}
