package com.garravan.irt.devops.landscape.domain;

import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.ctt.TrackedObjectShortInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * An object of one environment of a composite landscape overview: its short info and, once loaded,
 * the full tracked object; the tracked object stays null when the environment does not have it.
 */
@ToString
@Getter
public class TrackedObjectExtendedInfo {

    private final TrackedObjectShortInfo trackedObjectShortInfo;

    @Setter
    private TrackedObject trackedObject;

    public TrackedObjectExtendedInfo(TrackedObjectShortInfo trackedObjectShortInfo) {
        this.trackedObjectShortInfo = trackedObjectShortInfo;
    }
}
