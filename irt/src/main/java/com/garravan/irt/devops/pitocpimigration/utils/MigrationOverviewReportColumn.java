/*
 * Defines the fixed set of migration overview report columns, each with a display heading and a
 * width, and two static lists that pick and order columns for the PI landscape view and the CPI
 * view. The statistics collector reads values keyed by these constants from overview rows. It also
 * uses the headings of the eight message statistics constants as keys into statistics rows.
 */
package com.garravan.irt.devops.pitocpimigration.utils;

public enum MigrationOverviewReportColumn {
    SAP_SYSTEM("SAP System", 20),
    PI_AGENT("PI Agent", 20),
    TYPE("Type", 20),
    /**
     * The collector splits this value on "|" and reads index 2 as the interface name, so a value
     * with fewer than three pipe-separated parts makes that lookup throw.
     */
    PI_OBJECT("PI object", 60),
    CPI_AGENT("CPI Agent", 20),
    NUMBER("Number", 20),
    SCENARIO_TYPE("Scenario Type", 20),

    /**
     * In the receiver determination filter, the collector compares the values of SENDER_PARTY,
     * SENDER_SYSTEM, RECEIVER_PARTY and RECEIVER_SYSTEM by exact string equality with the partner
     * and component fields of statistics rows, so the texts must match exactly.
     */
    SENDER_PARTY("Sender Party", 20),
    SENDER_SYSTEM("Sender System", 25),
    SENDER_CHANNEL("Sender Channel", 20),
    SENDER_TYPE("Sender Type", 20),
    SENDER_MESSAGE_PROTOCOL("Sender Message Protocol", 30),
    SENDER_TRANSPORT_PROTOCOL("Sender Transport Protocol", 30),
    SENDER_MODULES("Sender Modules", 60),
    SENDER_ADAPTER_CONFIGURATION("Sender Adapter Configuration", 60),
    SENDER_TAGS("Sender Tags", 60),

    RECEIVER_MODULES("Receiver Modules", 60),
    RECEIVER_PARTY("Receiver Party", 20),
    RECEIVER_SYSTEM("Receiver System", 25),
    RECEIVER_CHANNEL("Receiver Channel", 20),
    RECEIVER_TYPE("Receiver Type", 20),
    RECEIVER_MESSAGE_PROTOCOL("Receiver Message Protocol", 30),
    RECEIVER_TRANSPORT_PROTOCOL("Receiver Transport Protocol", 30),
    RECEIVER_ADAPTER_CONFIGURATION("Receiver Adapter Configuration", 60),
    RECEIVER_TAGS("Receiver Tags", 60),

    MAPPING_CHALLENGES("Mapping Challenges", 40),
    PI_TEST_CASES("PI Test cases", 20),
    PACKAGE_NAME("Package name", 20),
    CPI_IFLOW("CPI Iflow", 20),
    CPI_TEST_CASES("CPI Test cases", 20),
    MIGRATED_BY("Migrated By", 20),
    MIGRATED_AT("Migrated At", 20),
    MIGRATION_VENDOR("Migration Vendor", 20),
    CHANGED_BY("Changed By", 20),
    CHANGED_AT("Changed At", 20),
    MIGRATED("Migrated", 20),

    IN_PRODUCTION("In production", 20),

    // fields for scenario
    OPERATION_MAPPING_NAME("Operation Mapping", 60),
    OPERATION_MAPPING_CONTENT("Operation Mapping Content", 60),
    FUNCTION_LIBRARIES("Function Libraries", 60),
    IMPORTED_ARCHIVES("Imported Archives", 60),

    //fields from message statistics report
    SYSTEM_ERROR("System Error", 20),
    WAITING("Waiting", 20),
    TO_BE_DELIVERED("To Be Delivered", 20),
    DELIVERING("Delivering", 20),
    HOLDING("Holding", 20),
    COPIED("Copied", 20),
    SUCCESSFUL("Successful", 20),
    CANCELED_WITH_ERRORS("Canceled with Errors", 20);

    /**
     * For SYSTEM_ERROR through CANCELED_WITH_ERRORS, this heading is also the row key the
     * collector sums when it merges statistics rows. Renaming one would make those lookups find no
     * value.
     */
    private final String columnName;
    private final int columnWidth;

    MigrationOverviewReportColumn(String columnName, int columnWidth) {
        this.columnName = columnName;
        this.columnWidth = columnWidth;
    }

    /**
     * A new array is built on each call, so changing it does not affect other callers. The order
     * here, not declaration order, sets the column order: NUMBER comes before PI_OBJECT and
     * SUCCESSFUL leads the statistics group. No CPI-side or agent columns appear.
     */
    public static MigrationOverviewReportColumn[] getPiLandscapeColumns() {
        return new MigrationOverviewReportColumn[]{
                SAP_SYSTEM, TYPE, NUMBER, PI_OBJECT, SCENARIO_TYPE,
                SENDER_PARTY, SENDER_SYSTEM, SENDER_CHANNEL, SENDER_TYPE,
                SENDER_MODULES, SENDER_ADAPTER_CONFIGURATION,
                SENDER_MESSAGE_PROTOCOL, SENDER_TRANSPORT_PROTOCOL, SENDER_TAGS,
                OPERATION_MAPPING_NAME, OPERATION_MAPPING_CONTENT,
                FUNCTION_LIBRARIES, IMPORTED_ARCHIVES, MAPPING_CHALLENGES,
                RECEIVER_PARTY, RECEIVER_SYSTEM, RECEIVER_CHANNEL, RECEIVER_TYPE,
                RECEIVER_MODULES, RECEIVER_MESSAGE_PROTOCOL, RECEIVER_TRANSPORT_PROTOCOL,
                RECEIVER_ADAPTER_CONFIGURATION, RECEIVER_TAGS, PI_TEST_CASES,
                MigrationOverviewReportColumn.MIGRATED,
                SUCCESSFUL, SYSTEM_ERROR, WAITING, TO_BE_DELIVERED, DELIVERING, HOLDING, COPIED, CANCELED_WITH_ERRORS
        };
    }

    /**
     * A new array is built on each call. It puts PI identification and test columns before the CPI
     * migration columns and includes no message statistics columns.
     */
    public static MigrationOverviewReportColumn[] getCpiColumns() {
        return new MigrationOverviewReportColumn[]{
                MigrationOverviewReportColumn.PI_AGENT, MigrationOverviewReportColumn.TYPE,
                MigrationOverviewReportColumn.PI_OBJECT, MigrationOverviewReportColumn.PI_TEST_CASES,

                MigrationOverviewReportColumn.CPI_AGENT, PACKAGE_NAME, MigrationOverviewReportColumn.CPI_IFLOW,
                MigrationOverviewReportColumn.CPI_TEST_CASES, MigrationOverviewReportColumn.MIGRATED_BY,
                MigrationOverviewReportColumn.MIGRATED_AT, MigrationOverviewReportColumn.MIGRATION_VENDOR,
                CHANGED_BY, CHANGED_AT,
                MigrationOverviewReportColumn.IN_PRODUCTION
        };
    }

    public String getColumnName() {
        return columnName;
    }

    public int getColumnWidth() {
        return columnWidth;
    }
}
