/*
 * Component record that stores its party and component and rebuilds its name from them on each
 * getName call, so changing either through a setter changes the name.
 */
package com.garravan.irt.pro.simplequery.dto;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.Date;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A business component or business system of the Integration Directory, named party|component.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class ComponentObject extends ProObject {

    private String party;
    private String component;

    /**
     * The shared ProObject data goes to the super constructor first; party and component follow in
     * name order.
     */
    public ComponentObject(String id, String versionId, TrackedObjectType objectType, Date lastChangeDate, String changeBy,
                           String readObjectParameters, Set<String> linkedObjects,
                           String party, String component) {
        super(id, versionId, objectType, lastChangeDate, changeBy, readObjectParameters, linkedObjects);
        this.party = party;
        this.component = component;
    }

    @Override
    public String getName() {
        return buildName(party, component);
    }
}
