/*
 * Small landscape summary: the id and name held by GeneralShortInfo plus the composite landscape
 * id, set either from the three values directly or copied from a full Landscape.
 */
package com.garravan.irt.common.model;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@NoArgsConstructor
public class LandscapeShortInfo extends GeneralShortInfo {

    private String compositeLandscapeId;

    public LandscapeShortInfo(String id, String name, String compositeLandscapeId) {
        super(id, name);
        this.compositeLandscapeId = compositeLandscapeId;
    }

    /**
     * Values are copied once, so later changes to the Landscape do not show here.
     */
    public LandscapeShortInfo(Landscape landscape) {
        super(landscape.getId(), landscape.getName());
        this.compositeLandscapeId = landscape.getCompositeLandscapeId();
    }
}
