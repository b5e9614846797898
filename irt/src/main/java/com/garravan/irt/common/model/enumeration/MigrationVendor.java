package com.garravan.irt.common.model.enumeration;

public enum MigrationVendor {

    GARRAVAN("Garravan"),
    SAP("SAP"),
    MANUAL("Manual");

    private String title;

    MigrationVendor(String title) {
        this.title = title;
    }

    /**
     * Order matters: SAP markers are checked before the GARRAVAN marker, so content with both counts
     * as SAP. Null content throws NullPointerException.
     */
    public static MigrationVendor defineBasedOnMetainfoFile(String metainfoContent) {
        if (metainfoContent.contains("System") && metainfoContent.contains("Template") && metainfoContent.contains("Type") && metainfoContent.contains("PO Artifact Name")) {
            return MigrationVendor.SAP;
        } else if (metainfoContent.contains("description=Migrated from ")) {
            return MigrationVendor.GARRAVAN;
        }
        return MigrationVendor.MANUAL;
    }

    public String getTitle() {
        return title;
    }
}
