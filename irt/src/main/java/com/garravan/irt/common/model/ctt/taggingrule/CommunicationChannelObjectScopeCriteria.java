/*
 * Keeps the tracked objects that match up to three optional criteria: adapter type, a regular
 * expression on the name, and channel direction. A criterion that is blank or null lets every
 * object through. Criteria that are set must all match, because the filters run one after another
 * on the same stream.
 */
package com.garravan.irt.common.model.ctt.taggingrule;

import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.ChannelDirection;
import lombok.Data;

import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

@Data
public class CommunicationChannelObjectScopeCriteria implements ObjectScopeCriteria {

    private String namePattern;
    private ChannelDirection direction;
    private String adapterType;

    @Override
    public List<TrackedObject> filterTrackedObjectsAccordingToObjectScopeCriteria(List<TrackedObject> trackedObjects) {
        return trackedObjects.stream()
            .filter(trackedObject -> {
                // The adapter type is compared, case-sensitively, with the enum constant name.
                // Whenever adapterType is set, each object must have deserialized channel info
                // with a non-null adapter type.
                if (StringUtils.isNotBlank(adapterType)) {
                    return trackedObject.getDeserializedAdditionalData().getChannelInfo().getAdapterType().name().equals(adapterType);
                } else {
                    return true;
                }
            })
            .filter(trackedObject -> {
                if (StringUtils.isBlank(namePattern)) {
                    return true;
                } else {
                    // matches() needs the whole name to match: pattern "Order.*" keeps "OrderIn",
                    // but pattern "Order" does not. An invalid pattern throws
                    // PatternSyntaxException when the first object is checked; an empty list never
                    // compiles it.
                    Pattern pattern = Pattern.compile(namePattern);
                    Matcher matcher = pattern.matcher(trackedObject.getName());
                    return matcher.matches();
                }
            })
            .filter(trackedObject -> {
                // Compared with equals, so an object whose channel direction is null is dropped
                // whenever a direction is set.
                if (Optional.ofNullable(direction).isPresent()) {
                    return trackedObject.getDeserializedAdditionalData().getChannelInfo().getDirection().equals(direction);
                } else {
                    return true;
                }

            })
            .collect(Collectors.toList());
    }

    @Override
    public boolean atLeastOnePropertyExists() {
        // Whitespace-only strings count as unset here, the same way the filters treat them.
        return !StringUtils.isBlank(namePattern)
            || !StringUtils.isBlank(adapterType)
            || Optional.ofNullable(direction).isPresent();
    }

    @Override
    public String getType() {
        return COMMUNICATION_CHANNEL_FILTER_TYPE;
    }
}
