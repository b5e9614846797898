/*
 * Enumerates event categories and decides which of them a user's roles may see. Every type except
 * AUTHENTICATION and USER_MANAGEMENT is common to all roles, and those two are added only for
 * IRT_ADMIN. The mapping builders pair each visible type with its names from EventName, either for
 * all types or for the types allowed by a list of roles.
 */
package com.garravan.irt.common.model.enumeration;

import com.garravan.irt.common.util.IrtUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public enum EventType {
    BOOTSTRAP,
    CONFIG_TEST,
    AGENT_CONFIG_TEST,
    PI_MODULE_MANAGEMENT,
    PI_SCENARIO_LOGGING_CONFIGURATION_UPDATE,
    MESSAGE_CHANGE_LOG,
    OBJECT_LIFECYCLE,
    IMPORT_FROM_OLD_SYSTEM,
    AUTHENTICATION,
    USER_MANAGEMENT,
    DEV_OPS,
    WEBHOOK_INTEGRATION,
    IDE;

    /**
     * Together with the admin set below this covers all thirteen constants, so IRT_ADMIN sees
     * every type.
     */
    private static final Set<EventType> COMMON_EVENT_TYPES = IrtUtils.linkedHashSet(
        BOOTSTRAP, CONFIG_TEST, AGENT_CONFIG_TEST, PI_MODULE_MANAGEMENT, PI_SCENARIO_LOGGING_CONFIGURATION_UPDATE, MESSAGE_CHANGE_LOG,
        OBJECT_LIFECYCLE, IMPORT_FROM_OLD_SYSTEM, DEV_OPS, WEBHOOK_INTEGRATION, IDE
    );

    private static final Set<EventType> ADMIN_SPECIFIC_EVENT_TYPES = IrtUtils.linkedHashSet(
        AUTHENTICATION,
        USER_MANAGEMENT
    );

    public static List<EventType> list() {
        return Arrays.asList(EventType.values());
    }

    /**
     * Includes all thirteen types, with an empty list for those that EventName gives no names; a
     * HashMap does not keep declaration order.
     */
    public static Map<EventType, List<EventName>> createEventTypeToEventNamesMapping() {
        Map<EventType, List<EventName>> possibleEventTypeAndNames = new HashMap<>();
        for (EventType eventType : EventType.list()) {
            possibleEventTypeAndNames.put(eventType, EventName.getEventNameListByEventType(eventType));
        }

        return possibleEventTypeAndNames;
    }

    /**
     * Keys are only the types allowed for at least one role, so an empty role list gives an empty
     * map and a list holding IRT_ADMIN gives the same keys as the no-argument version.
     */
    public static Map<EventType, List<EventName>> createEventTypeToEventNamesMapping(List<Role> userRoles) {
        Map<EventType, List<EventName>> possibleEventTypeAndNames = new HashMap<>();
        Set<EventType> availableEventTypesByUserRoles = getAvailableEventTypesByUserRoles(userRoles);

        for (EventType eventType : EventType.list()) {
            if (availableEventTypesByUserRoles.contains(eventType)) {
                possibleEventTypeAndNames.put(eventType, EventName.getEventNameListByEventType(eventType));
            }
        }

        return possibleEventTypeAndNames;
    }

    /**
     * Builds a new set on each call, so callers may modify it; any role other than IRT_ADMIN, null
     * included, gets only the common types.
     */
    public static Set<EventType> getAvailableEventTypesByUserRole(Role role) {
        Set<EventType> eventTypes = new LinkedHashSet<>(COMMON_EVENT_TYPES);
        if (role == Role.IRT_ADMIN) {
            eventTypes.addAll(ADMIN_SPECIFIC_EVENT_TYPES);
        }
        return eventTypes;
    }

    /**
     * Unions the per-role sets so duplicates collapse; a null list throws NullPointerException in
     * the loop.
     */
    public static Set<EventType> getAvailableEventTypesByUserRoles(List<Role> roles) {
        Set<EventType> eventTypes = new LinkedHashSet<>();
        for (Role role : roles) {
            eventTypes.addAll(getAvailableEventTypesByUserRole(role));
        }
        return eventTypes;
    }
}
