/*
 * Builds the choices an audit-log filter can offer a user. Event types and the mapping from type
 * to event names are narrowed by the user's roles, while event levels and entity types are taken
 * unfiltered. A fixed lower date bound and the construction time form the date range.
 */
package com.garravan.irt.common.dto.response;

import com.garravan.irt.common.model.enumeration.EntityType;
import com.garravan.irt.common.model.enumeration.EventLevel;
import com.garravan.irt.common.model.enumeration.EventName;
import com.garravan.irt.common.model.enumeration.EventType;
import com.garravan.irt.common.model.enumeration.Role;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

@ToString
@Getter
@Setter
public class AuditFilterPossibleValues {

    private List<EventType> possibleEventTypes;
    private Map<EventType, List<EventName>> possibleEventTypeAndNames;
    private List<EventLevel> possibleEventLevels;
    private List<EntityType> possibleEntityTypes;

    /**
     * GregorianCalendar months count from zero, so the month argument 1 means February, not
     * January.
     */
    private Date minDate = new GregorianCalendar(2018, 1, 14).getTime();
    /**
     * Set once when the object is constructed, not when it is later read or serialized.
     */
    private Date maxDate = new Date();

    public AuditFilterPossibleValues(List<Role> userRoles) {
        // Wrapped in a new ArrayList, so this field is a list separate from the collection the
        // enum helper returns.
        this.possibleEventTypes = new ArrayList<>(EventType.getAvailableEventTypesByUserRoles(userRoles));
        this.possibleEventTypeAndNames = EventType.createEventTypeToEventNamesMapping(userRoles);
        this.possibleEventLevels = EventLevel.list();
        this.possibleEntityTypes = EntityType.list();
    }
}
