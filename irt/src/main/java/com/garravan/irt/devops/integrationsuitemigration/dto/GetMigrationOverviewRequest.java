/*
 * Request pairing migration and target composite landscape IDs for an overview; only getters
 * exist.
 */
package com.garravan.irt.devops.integrationsuitemigration.dto;

import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
public class GetMigrationOverviewRequest {

    private String migrationCompositeLandscapeId;

    private String targetCompositeLandscapeId;
}
