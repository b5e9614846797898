/*
 * Enumerates the kinds of stored entity, from organizations and users through test runs to tickets
 * and transports.
 */
package com.garravan.irt.common.model.enumeration;

import java.util.Arrays;
import java.util.List;

public enum EntityType {
    ORGANIZATION,
    USER,
    AGENT,
    PROPERTY,

    INTEGRATION_OBJECT,

    RECORDING_REQUEST,

    MESSAGE,
    TEST_CASE,

    TEST_RUN,
    TEST_RUN_RESULT,
    MESSAGE_RUN,

    TESTING_TEMPLATE,
    TESTING_TEMPLATE_RUN,
    TRACKED_OBJECT_GROUP,
    ALERT_ATTACHMENT,
    FILE_STORE_ENTRY,
    TICKET,

    TRANSPORT
    ;

    /**
     * The result is a fixed-size view over a new values array, so set works but add and remove
     * throw.
     */
    public static List<EntityType> list() {
        return Arrays.asList(EntityType.values());
    }
}
