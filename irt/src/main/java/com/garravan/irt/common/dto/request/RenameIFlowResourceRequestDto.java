/*
 * Holds a resource's tracked object id, its new name, and a flag to skip initial synchronization
 * that defaults to false.
 */
package com.garravan.irt.common.dto.request;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class RenameIFlowResourceRequestDto {

    private String resourceTrackedObjectId;

    private String newName;

    private boolean skipInitialSynchronization;
}
