/*
 * Holds one configuration scenario row of a simple query result: the common columns go to
 * ProObject, and the streaming reader fills scenarioId and scenarioName from the row's first two
 * type-specific columns, in that order.
 */
package com.garravan.irt.pro.simplequery.dto;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.Date;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A configuration scenario; it is named by its title and identified in messages by its scenario id.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class ScenarioObject extends ProObject {

    private String scenarioId;
    private String scenarioName;

    public ScenarioObject(String id, String versionId, TrackedObjectType objectType, Date lastChangeDate, String changeBy,
                          String readObjectParameters, Set<String> linkedObjects,
                          String scenarioId, String scenarioName) {
        super(id, versionId, objectType, lastChangeDate, changeBy, readObjectParameters, linkedObjects);
        this.scenarioId = scenarioId;
        this.scenarioName = scenarioName;
    }

    @Override
    public String getName() {
        // Null when the row's name cell had no simple value.
        return scenarioName;
    }
}
