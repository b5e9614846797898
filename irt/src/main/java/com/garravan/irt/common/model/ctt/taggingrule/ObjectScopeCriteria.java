/*
 * Common contract for criteria that pick tracked objects. Jackson writes and reads a "type"
 * property holding one of the three names below, and that name selects the implementing class.
 */
package com.garravan.irt.common.model.ctt.taggingrule;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.irt.common.model.TrackedObject;

import java.util.List;

@JsonTypeInfo(
    use = JsonTypeInfo.Id.NAME,
    property = "type"
)
@JsonSubTypes({
    @JsonSubTypes.Type(value = CommunicationChannelObjectScopeCriteria.class, name = ObjectScopeCriteria.COMMUNICATION_CHANNEL_FILTER_TYPE),
    @JsonSubTypes.Type(value = DefaultObjectScopeCriteria.class, name = ObjectScopeCriteria.DEFAULT_FILTER_TYPE),
    @JsonSubTypes.Type(value = NullObjectScopeCriteria.class, name = ObjectScopeCriteria.NULL_FILTER_TYPE),
})
public interface ObjectScopeCriteria {

    // As an interface field it is implicitly public static final, so one mapper is shared.
    ObjectMapper jsonMapper = new ObjectMapper();

    String COMMUNICATION_CHANNEL_FILTER_TYPE = "communication-channel-filter";
    String DEFAULT_FILTER_TYPE = "default-filter";
    String NULL_FILTER_TYPE = "null-filter";

    // Ignored by Jackson so the type is not written a second time, because JsonTypeInfo already
    // writes the registered subtype name.
    @JsonIgnore
    String getType();

    // Returns the objects from the input list that meet this criteria.
    List<TrackedObject> filterTrackedObjectsAccordingToObjectScopeCriteria(List<TrackedObject> trackedObjects);

    boolean atLeastOnePropertyExists();
}
