/*
 * Base for controllers that replace a tracked object's changeBy SAP user name with the matching
 * IRT user name for an organization, keeping the original value when there is no match. The
 * single-object form asks userService on each call. The list form loads one name map for the
 * organization and applies it to every element.
 */
package com.garravan.irt.rest;

import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.service.UserService;

import java.util.List;
import java.util.Map;

public abstract class TrackedObjectAbstractController {

    protected final UserService userService;

    public TrackedObjectAbstractController(final UserService userService) {
        this.userService = userService;
    }

    protected void substituteChangeByValue(TrackedObject trackedObject, String organizationId) {
        String userName = userService.getIrtUserNameBySapUserName(trackedObject.getChangeBy(), organizationId);
        if (userName != null) {
            trackedObject.setChangeBy(userName);
        }
    }

    protected void substituteChangeByValue(List<TrackedObject> trackedObjects, String organizationId) {
        // One map lookup per element replaces one service call per element. A changeBy value
        // absent from the map keeps its original value.
        Map<String, String> sapUserNameToIrtUserName = userService.getSapUserNameToIrtUserName(organizationId, false);

        for (TrackedObject trackedObject : trackedObjects) {
            String sapUserName = sapUserNameToIrtUserName.get(trackedObject.getChangeBy());
            if (sapUserName != null) {
                trackedObject.setChangeBy(sapUserName);
            }
        }
    }
}
