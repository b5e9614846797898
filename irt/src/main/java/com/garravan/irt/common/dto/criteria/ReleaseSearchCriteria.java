/*
 * Organization-scoped filter for releases by title, a list of ids and a list of landscape ids,
 * with Lombok accessors and a copy helper.
 */
package com.garravan.irt.common.dto.criteria;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.List;

@Getter
@Setter
@ToString
public class ReleaseSearchCriteria extends AbstractEntitySearchCriteria {

    private String title;

    private List<String> ids;

    private List<String> landscapeIds;

    public ReleaseSearchCriteria(String organizationId) {
        super(organizationId);
    }

    /**
     * Copies title, ids and landscapeIds into a new instance for the same organization. The two
     * lists are the same objects as in the original, so a change to one shows in the other.
     */
    public static ReleaseSearchCriteria copyReleaseSearchCriteria(ReleaseSearchCriteria oldReleaseSearchCriteria) {
        ReleaseSearchCriteria newReleaseSearchCriteria = new ReleaseSearchCriteria(oldReleaseSearchCriteria.getOrganizationId());
        newReleaseSearchCriteria.setTitle(oldReleaseSearchCriteria.getTitle());
        newReleaseSearchCriteria.setIds(oldReleaseSearchCriteria.getIds());
        newReleaseSearchCriteria.setLandscapeIds(oldReleaseSearchCriteria.getLandscapeIds());
        return newReleaseSearchCriteria;
    }
}
