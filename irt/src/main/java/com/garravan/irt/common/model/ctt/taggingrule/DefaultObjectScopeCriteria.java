/*
 * Criteria that filter tracked objects only by a regular expression on their name. When no pattern
 * is set, every object is kept.
 */
package com.garravan.irt.common.model.ctt.taggingrule;

import com.garravan.irt.common.model.TrackedObject;
import lombok.Data;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

@Data
public class DefaultObjectScopeCriteria implements ObjectScopeCriteria {

    private String namePattern;

    @Override
    public String getType() {
        return DEFAULT_FILTER_TYPE;
    }

    @Override
    public List<TrackedObject> filterTrackedObjectsAccordingToObjectScopeCriteria(List<TrackedObject> trackedObjects) {
        return trackedObjects.stream()
            .filter(trackedObject -> {
                // A null, empty or whitespace pattern keeps the whole input, in its original
                // order.
                if (StringUtils.isBlank(namePattern)) {
                    return true;
                } else {
                    // The whole name must match the pattern: "A.*" keeps "AB" but not "BA". An
                    // invalid pattern throws on the first object.
                    Pattern pattern = Pattern.compile(namePattern);
                    Matcher matcher = pattern.matcher(trackedObject.getName());
                    return matcher.matches();
                }
            })
            .collect(Collectors.toList());
    }

    @Override
    public boolean atLeastOnePropertyExists() {
        // False for a blank pattern, which matches the case where the filter keeps everything.
        return !StringUtils.isBlank(namePattern);
    }
}
