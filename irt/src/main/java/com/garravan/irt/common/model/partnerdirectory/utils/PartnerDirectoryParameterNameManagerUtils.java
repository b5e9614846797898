/*
 * Builds and parses partner directory parameter names of the form "pid|paramId", and pids of the
 * form "sender~interface". The TrackedObject readers go through extractPidAndId, which accepts a
 * name only if it splits into exactly two parts; the name-based readers split without that check.
 */
package com.garravan.irt.common.model.partnerdirectory.utils;

import com.garravan.irt.common.model.TrackedObject;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PartnerDirectoryParameterNameManagerUtils {

    private static final Logger log = LoggerFactory.getLogger(PartnerDirectoryParameterNameManagerUtils.class);

    public static String retrievePidFromTrackedObject(TrackedObject partnerDirectoryParam) {
        String[] pidAndId = extractPidAndId(partnerDirectoryParam);
        return pidAndId != null ? pidAndId[0] : null;
    }

    public static String retrieveParamIdFromTrackedObject(TrackedObject partnerDirectoryParam) {
        String[] pidAndId = extractPidAndId(partnerDirectoryParam);
        return pidAndId != null ? pidAndId[1] : null;
    }

    public static String retrieveParamIdFromName(String partnerDirectoryParamName) {
        // StringUtils.split merges adjacent separators and drops empty tokens, so "a||b" yields
        // ["a","b"].
        String[] pidAndId = StringUtils.split(partnerDirectoryParamName, "|");
        return pidAndId[1];
    }

    public static String retrievePidFromName(String partnerDirectoryParamName) {
        String[] pidAndId = StringUtils.split(partnerDirectoryParamName, "|");
        return pidAndId[0];
    }

    public static String createTrackedObjectNameFromPdIdentifiers(String pid, String paramId) {
        // For example, pid "S~I" and paramId "P" give "S~I|P".
        return String.format("%s|%s", pid, paramId);
    }

    public static String[] extractPidAndId(TrackedObject partnerDirectoryParam) {
        String[] pidAndId = StringUtils.split(partnerDirectoryParam.getName(), "|");
        // A name with no "|", or one like "a|b|c", logs a warning and returns null, and both
        // TrackedObject readers pass that null on.
        if (Optional.ofNullable(pidAndId).isPresent() && pidAndId.length == 2) {
            return pidAndId;
        } else {
            log.warn("name of pd object with id {} is not correctly formatted: {}", partnerDirectoryParam.getId(), partnerDirectoryParam.getName());
            return null;
        }
    }

    public static String buildPid(String senderName, String interfaceName) {
        return String.format("%s~%s", senderName, interfaceName);
    }
}
