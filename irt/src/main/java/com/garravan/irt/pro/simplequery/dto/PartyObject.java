/*
 * Party record that passes the shared object data to ProObject and keeps only the party name.
 */
package com.garravan.irt.pro.simplequery.dto;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.Date;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A communication party of the Integration Directory; its name is the party name.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class PartyObject extends ProObject {

    private String party;

    public PartyObject(String id, String versionId, TrackedObjectType objectType, Date lastChangeDate, String changeBy,
                       String readObjectParameters, Set<String> linkedObjects,
                       String party) {
        super(id, versionId, objectType, lastChangeDate, changeBy, readObjectParameters, linkedObjects);
        this.party = party;
    }

    /**
     * The party field is returned as it is, without buildName, so the name has no separator and is
     * null when the party is null.
     */
    @Override
    public String getName() {
        return party;
    }
}
