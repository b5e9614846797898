package com.garravan.irt.common.facade;

import java.util.List;

/**
 * Declares linking tags to tracked object groups, either one pair at a time or from two id lists,
 * each with an instantTagAddition flag.
 */
public interface TagServiceFacade {

    void addLinksBetweenTagAndTrackedObjectGroup(String tagId, String trackedObjectGroupId, String organizationId, boolean instantTagAddition);

    void addLinksBetweenTagsAndTrackedObjectGroups(List<String> tagIds, List<String> trackedObjectGroupIds, String organizationId, boolean instantTagAddition);
}
