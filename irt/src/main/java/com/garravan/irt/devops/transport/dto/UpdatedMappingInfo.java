/*
 * Records an updated tracked object name mapping with its old source name, old target name and new
 * target name, built through the builder or the all-arguments constructor.
 */
package com.garravan.irt.devops.transport.dto;

import com.garravan.irt.common.model.devops.TrackedObjectNameMapping;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@Builder
@AllArgsConstructor
@ToString
public class UpdatedMappingInfo {

    private TrackedObjectNameMapping updatedMapping;
    private String oldSourceObjectName;
    private String oldTargetObjectName;
    private String newTargetObjectName;

}
