/*
 * Request naming a migration composite landscape and the tracked object IDs whose custom mapping
 * data is wanted.
 */
package com.garravan.irt.devops.integrationsuitemigration.dto;

import lombok.Getter;
import lombok.ToString;

import java.util.List;

@Getter
@ToString
public class GetCustomMappingDataListRequest {

    private String migrationCompositeLandscapeId;

    private List<String> trackedObjectIds;
}
