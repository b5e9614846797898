/*
 * Static checks for two paths, a single parameter request and a list of keys, which both end in
 * validateKey. The pid, id and type rules are therefore the same on both paths.
 */
package com.garravan.irt.changetracking.partnerdirectory.domain;

import com.garravan.commons.Assert;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.partnerdirectory.PartnerDirectoryParameterKey;
import com.garravan.irt.common.model.partnerdirectory.PartnerDirectoryParameterMetadata;
import com.garravan.irt.common.model.partnerdirectory.PartnerDirectoryParameterRequest;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Checks Partner Directory parameter requests and keys before anything is sent to the tenant; a
 * failed check throws IllegalArgumentException.
 */
public final class PartnerDirectoryParameterValidator {

    /**
     * Only these two types pass. The failure message prints this list through List.toString as
     * "[STRING_PARAMETER, BINARY_PARAMETER]".
     */
    private static final List<TrackedObjectType> PARAMETER_TYPES = Arrays.asList(
        TrackedObjectType.STRING_PARAMETER,
        TrackedObjectType.BINARY_PARAMETER
    );

    /**
     * Holds only static methods, so it is never instantiated.
     */
    private PartnerDirectoryParameterValidator() {
    }

    /**
     * The parameter needs a pid, an id and a string or binary type; a binary parameter also needs
     * its content type. The value may be empty.
     */
    public static void validateParameter(PartnerDirectoryParameterRequest partnerDirectoryParameterRequest) {
        Assert.notNull(partnerDirectoryParameterRequest, "Partner Directory parameter request must be not null!");
        PartnerDirectoryParameterMetadata metadata = partnerDirectoryParameterRequest.getPartnerDirectoryParameterMetadata();
        // The key is checked before the content type, so a binary parameter with a blank pid fails
        // on the pid first.
        validateKey(metadata.getPid(), metadata.getId(), metadata.getType());
        if (TrackedObjectType.BINARY_PARAMETER == metadata.getType()) {
            Assert.isTrue(
                StringUtils.isNotBlank(metadata.getContentType()),
                String.format("Content type of binary parameter '%s' (pid '%s') must be not blank!", metadata.getId(), metadata.getPid())
            );
        }
    }

    public static void validatePartnerDirectoryParameterKeys(List<PartnerDirectoryParameterKey> partnerDirectoryParameterKeys) {
        // The list itself is checked first, then each key in order; the first key that fails stops
        // the check with its own message.
        Assert.notEmpty(partnerDirectoryParameterKeys, "Partner Directory parameter keys must be not empty!");
        for (PartnerDirectoryParameterKey partnerDirectoryParameterKey : partnerDirectoryParameterKeys) {
            Assert.notNull(partnerDirectoryParameterKey, "Partner Directory parameter key must be not null!");
            validateKey(partnerDirectoryParameterKey.getPid(), partnerDirectoryParameterKey.getId(), partnerDirectoryParameterKey.getType());
        }
    }

    /**
     * isNotBlank rejects null, empty and whitespace-only values. A null type is not in the list
     * either, so it fails with "actual type: null".
     */
    private static void validateKey(String pid, String id, TrackedObjectType type) {
        Assert.isTrue(StringUtils.isNotBlank(pid), "Partner Directory parameter pid must be not blank!");
        Assert.isTrue(StringUtils.isNotBlank(id), "Partner Directory parameter id must be not blank!");
        Assert.isTrue(
            PARAMETER_TYPES.contains(type),
            String.format("Partner Directory parameter '%s' (pid '%s') must be of type %s, actual type: %s", id, pid, PARAMETER_TYPES, type)
        );
    }
}
