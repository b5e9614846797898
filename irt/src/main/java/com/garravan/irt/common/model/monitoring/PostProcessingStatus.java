/*
 * Post-processing steps of a monitored message, with a lookup by name fragment and a step to the
 * next status.
 */
package com.garravan.irt.common.model.monitoring;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public enum PostProcessingStatus {

    WILL_BE_POLLED_AGAIN,

    REQUIRES_PAYLOAD_DOWNLOADING,

    REQUIRES_EXTERNAL_INTEGRATION_PROCESSING,

    FINISHED;

    public static List<PostProcessingStatus> convertFromPartOfName(String partOfName) {
        // Null or blank input returns null rather than an empty list; otherwise the trimmed text
        // is matched case-insensitively, e.g. "requires" gives both REQUIRES_ constants in
        // declaration order, and no match gives an empty list.
        if (StringUtils.isBlank(partOfName)) {
            return null;
        }
        partOfName = partOfName.trim();
        List<PostProcessingStatus> postProcessingStatuses = new ArrayList<>();
        for (PostProcessingStatus postProcessingStatus : PostProcessingStatus.values()) {
            if (StringUtils.containsIgnoreCase(postProcessingStatus.name(), partOfName)) {
                postProcessingStatuses.add(postProcessingStatus);
            }
        }
        return postProcessingStatuses;
    }

    public PostProcessingStatus next() {
        // Every constant, FINISHED included, maps to FINISHED.
        if (REQUIRES_PAYLOAD_DOWNLOADING.equals(this)) {
            return FINISHED;
        }
        return FINISHED;
    }
}
