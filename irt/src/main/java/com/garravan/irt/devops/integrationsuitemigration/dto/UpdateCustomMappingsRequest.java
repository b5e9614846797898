/*
 * Request to update custom mappings within one composite landscape. Each item maps a source value
 * to a target value for a given object type and parameter type, and all fields have only getters.
 */
package com.garravan.irt.devops.integrationsuitemigration.dto;

import com.garravan.irt.common.model.devops.parametermappingrules.ParameterType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import lombok.Getter;
import lombok.ToString;

import java.util.List;

@Getter
@ToString
public class UpdateCustomMappingsRequest {

    private String compositeLandscapeId;

    private List<CustomMappingItem> customMappingItems;

    @Getter
    @ToString
    public static class CustomMappingItem {

        private TrackedObjectType objectType;

        private ParameterType parameterType;

        private String sourceValue;

        private String targetValue;
    }
}
