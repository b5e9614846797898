package com.garravan.irt.common.model.ctt;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Name and type of a tracked object, e.g. as a key of maps.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TrackedObjectNameAndType {

    private String name;

    private TrackedObjectType trackedObjectType;
}
