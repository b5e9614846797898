/*
 * Holds a source and a target TrackedObjectNameMapping as one serializable pair, with
 * Lombok-generated accessors, equality, builder and constructors.
 */
package com.garravan.irt.common.model.devops;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TrackedObjectNameMappingGroup implements Serializable {

    private TrackedObjectNameMapping sourceMapping;

    private TrackedObjectNameMapping targetMapping;
}
