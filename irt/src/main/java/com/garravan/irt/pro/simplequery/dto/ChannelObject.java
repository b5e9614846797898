/*
 * Channel record whose name is not stored but rebuilt by buildName from party, component and
 * channel on each getName call, so a change made through a setter shows at once.
 */
package com.garravan.irt.pro.simplequery.dto;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.Date;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A communication channel of the Integration Directory, named party|component|channel.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class ChannelObject extends ProObject {

    private String party;
    private String component;
    private String channel;

    /**
     * The first seven arguments go to the ProObject constructor unchanged; the last three are the
     * name parts, in name order.
     */
    public ChannelObject(String id, String versionId, TrackedObjectType objectType, Date lastChangeDate, String changeBy,
                         String readObjectParameters, Set<String> linkedObjects,
                         String party, String component, String channel) {
        super(id, versionId, objectType, lastChangeDate, changeBy, readObjectParameters, linkedObjects);
        this.party = party;
        this.component = component;
        this.channel = channel;
    }

    @Override
    public String getName() {
        return buildName(party, component, channel);
    }
}
