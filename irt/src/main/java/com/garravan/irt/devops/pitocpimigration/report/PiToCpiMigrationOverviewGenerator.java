/*
 * Turns a list of migration overview items into rows of the CPI sheet of a
 * MigrationReportExcelWriter, one row per item in list order. Each item's PI object fields are
 * always written, and the CPI, migration and change columns are filled only when the item has a
 * CPI iFlow. Timestamps are rendered with a fixed pattern, and null optional values are left out
 * so the writer prints them as empty cells. The injected writer must have been created with its
 * CPI sheet enabled.
 */
package com.garravan.irt.devops.pitocpimigration.report;

import com.garravan.irt.common.model.CpiObjectShortInfo;
import com.garravan.irt.devops.pitocpimigration.dto.response.MigrationOverviewItem;
import com.garravan.irt.devops.pitocpimigration.utils.MigrationOverviewReportColumn;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import org.apache.commons.lang3.time.FastDateFormat;

@AllArgsConstructor
public class PiToCpiMigrationOverviewGenerator {

    /**
     * FastDateFormat is thread-safe, so one static instance can be shared across generators.
     */
    private static final FastDateFormat dateFormat = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");

    private final MigrationReportExcelWriter reportWriter;

    public void generatePiToCpiMigrationOverview(List<MigrationOverviewItem> migrationOverviewItems) {
        for (MigrationOverviewItem migrationOverviewItem : migrationOverviewItems) {
            addDataToMigrationOverviewSheet(migrationOverviewItem);
        }
    }

    /**
     * Builds a column-to-text map for one item and hands it to the writer, which advances its CPI
     * row counter.
     */
    private void addDataToMigrationOverviewSheet(MigrationOverviewItem migrationOverviewItem) {
        CpiObjectShortInfo cpiIflow = migrationOverviewItem.getCpiIflow();
        // An EnumMap keyed by column keeps lookups cheap, and columns never put here simply read
        // back as null.
        Map<MigrationOverviewReportColumn, String> migrationOverviewValues = new EnumMap<>(MigrationOverviewReportColumn.class);

        migrationOverviewValues.put(MigrationOverviewReportColumn.PI_AGENT, migrationOverviewItem.getPiIntegrationObject().getAgentSystemId());
        migrationOverviewValues.put(MigrationOverviewReportColumn.TYPE, migrationOverviewItem.getPiIntegrationObject().getObjectType().getShortTitle());
        migrationOverviewValues.put(MigrationOverviewReportColumn.PI_OBJECT, migrationOverviewItem.getPiIntegrationObject().getName());
        migrationOverviewValues.put(MigrationOverviewReportColumn.PI_TEST_CASES, String.valueOf(migrationOverviewItem.getPiIntegrationObject().getTestCasesCount()));

        // Without a CPI iFlow the row shows only the four PI columns, and the remaining cells come
        // out empty.
        if (cpiIflow != null) {
            migrationOverviewValues.put(MigrationOverviewReportColumn.CPI_AGENT, migrationOverviewItem.getCpiIflow().getAgentSystemId());
            migrationOverviewValues.put(MigrationOverviewReportColumn.PACKAGE_NAME, migrationOverviewItem.getCpiIflow().getPackageName());
            migrationOverviewValues.put(MigrationOverviewReportColumn.CPI_IFLOW, cpiIflow.getName());
            migrationOverviewValues.put(MigrationOverviewReportColumn.CPI_TEST_CASES, String.valueOf(migrationOverviewItem.getCpiTestCases()));
            migrationOverviewValues.put(MigrationOverviewReportColumn.MIGRATED_BY, migrationOverviewItem.getMigratedBy());
            // A null timestamp stays null instead of being formatted, so the cell is blank. A set
            // value renders as, for example, "2021-03-04 05:06:07".
            migrationOverviewValues.put(MigrationOverviewReportColumn.MIGRATED_AT, migrationOverviewItem.getMigratedAt() != null ? dateFormat.format(migrationOverviewItem.getMigratedAt()): null);
            migrationOverviewValues.put(MigrationOverviewReportColumn.MIGRATION_VENDOR, migrationOverviewItem.getMigrationVendor() != null ? migrationOverviewItem.getMigrationVendor().getTitle() : null);
            migrationOverviewValues.put(MigrationOverviewReportColumn.CHANGED_BY, migrationOverviewItem.getChangedBy());
            migrationOverviewValues.put(MigrationOverviewReportColumn.CHANGED_AT, migrationOverviewItem.getChangedAt() != null ? dateFormat.format(migrationOverviewItem.getChangedAt()): null);
            migrationOverviewValues.put(MigrationOverviewReportColumn.IN_PRODUCTION, String.valueOf(migrationOverviewItem.getCpiIflowIsInProduction()));
        }

        // The row goes to the CPI sheet, not the PI landscape sheet, even though the PI data is
        // included in it.
        reportWriter.createCpiRow(migrationOverviewValues);
    }
}
