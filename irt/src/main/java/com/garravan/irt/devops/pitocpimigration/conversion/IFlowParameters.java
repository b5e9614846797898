/*
 * Holds the technical and displayed names of an integration flow and its package, together with a
 * profile type, using Lombok accessors and constructors, and turns whichever values are set into a
 * parameter map.
 */
package com.garravan.irt.devops.pitocpimigration.conversion;

import com.garravan.irt.devops.pitocpimigration.dto.ProfileType;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class IFlowParameters {
    private String technicalName;
    private String displayedName;
    private String packageTechnicalName;
    private String packageDisplayedName;
    private ProfileType profileType;

    /**
     * Each call builds a new map holding only the non-null fields; profileType is stored as its
     * toString text, and technicalName and displayedName go under keys prefixed with iflow. With
     * all fields null the map is empty.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> parameters = new HashMap<>();
        Optional.ofNullable(technicalName).ifPresent(v -> parameters.put("iflowTechnicalName", v));
        Optional.ofNullable(displayedName).ifPresent(v -> parameters.put("iflowDisplayedName", v));
        Optional.ofNullable(packageTechnicalName).ifPresent(v -> parameters.put("packageTechnicalName", v));
        Optional.ofNullable(packageDisplayedName).ifPresent(v -> parameters.put("packageDisplayedName", v));
        Optional.ofNullable(profileType).ifPresent(v -> parameters.put("profileType", v.toString()));
        return parameters;
    }
}
