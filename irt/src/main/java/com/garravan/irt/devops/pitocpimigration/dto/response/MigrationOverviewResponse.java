/*
 * Bundles the overview rows with counts of migrated and not-migrated PI objects and the migration
 * configuration; instances come only from the static factory of, which hands its arguments
 * straight to the private constructor, while Lombok setters still allow later changes.
 */
package com.garravan.irt.devops.pitocpimigration.dto.response;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.List;

@Getter
@Setter
@ToString
public class MigrationOverviewResponse {

	private List<MigrationOverviewItem> migrationOverviewItems;
	/**
	 * Both counts are stored exactly as given; nothing here checks them against the row list, so
	 * they need not match its size.
	 */
	private int migratedPiObjectsCount;
	private int notMigratedPiObjectsCount;
	private MigrationConfigurationResponse migrationConfigurationResponse;


	private MigrationOverviewResponse(
			final List<MigrationOverviewItem> migrationOverviewItems,
			final int migratedPiObjectsCount,
			final int notMigratedPiObjectsCount,
			final MigrationConfigurationResponse migrationConfigurationResponse
	) {
		this.migrationOverviewItems = migrationOverviewItems;
		this.migratedPiObjectsCount = migratedPiObjectsCount;
		this.notMigratedPiObjectsCount = notMigratedPiObjectsCount;
		this.migrationConfigurationResponse = migrationConfigurationResponse;
	}

	public static MigrationOverviewResponse of(
			final List<MigrationOverviewItem> migrationOverviewItems,
			final int migratedPiObjectsCount,
			final int notMigratedPiObjectsCount,
			final MigrationConfigurationResponse migrationConfigurationResponse
	) {
		return new MigrationOverviewResponse(
				migrationOverviewItems,
				migratedPiObjectsCount,
				notMigratedPiObjectsCount,
				migrationConfigurationResponse
		);
	}
}
