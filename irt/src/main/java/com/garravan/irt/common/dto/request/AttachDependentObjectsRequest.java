/*
 * Mutable request carrying tracked object ids as a Set, so repeated ids collapse, plus one
 * resolution flag.
 */
package com.garravan.irt.common.dto.request;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.Set;

@Getter
@Setter
@ToString
public class AttachDependentObjectsRequest {

    private Set<String> trackedObjectIds;
    private boolean resolveOnlyDirectlyLinkedObjectsForConfigurationScenario;
}
