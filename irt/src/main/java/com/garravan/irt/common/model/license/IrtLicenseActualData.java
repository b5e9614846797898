/*
 * Carries counts of what a license currently uses, plus a list of short item records. Its setters
 * and toString come from Lombok, while its getters are written out by hand. Count fields are
 * primitive ints, so an unset count reads as 0, and the item list getter never returns null.
 */
package com.garravan.irt.common.model.license;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import java.util.ArrayList;
import java.util.List;

@Setter
@ToString
public class IrtLicenseActualData {

    /**
     * Primitive int, so a value never set reads as 0 rather than null.
     */
    private int agentsCount;

    private int systemsWithGitIntegrationCount;

    private int testingObjectsLicensesCount;

    private int developmentTicketsCount;

    private int devOpsObjectsLicensesCount;

    private int migrationTicketsCount;

    private int migrationObjectsLicensesCount;

    private int systemsForMonitoringCount;

    private List<IrtLicenseItemShortData> irtLicenseItemShortDataList;

    /**
     * Creates and stores an empty ArrayList on first call when none is set, so callers can add
     * items directly and keep them.
     */
    public List<IrtLicenseItemShortData> getIrtLicenseItemShortDataList() {
        if (irtLicenseItemShortDataList == null) {
            irtLicenseItemShortDataList = new ArrayList<>();
        }
        return irtLicenseItemShortDataList;
    }

    public int getAgentsCount() {
        return agentsCount;
    }

    public int getSystemsWithGitIntegrationCount() {
        return systemsWithGitIntegrationCount;
    }

    public int getTestingObjectsLicensesCount() {
        return testingObjectsLicensesCount;
    }

    public int getDevelopmentTicketsCount() {
        return developmentTicketsCount;
    }

    public int getDevOpsObjectsLicensesCount() {
        return devOpsObjectsLicensesCount;
    }

    public int getMigrationTicketsCount() {
        return migrationTicketsCount;
    }

    public int getMigrationObjectsLicensesCount() {
        return migrationObjectsLicensesCount;
    }

    public int getSystemsForMonitoringCount() {
        return systemsForMonitoringCount;
    }

    /**
     * Holds one item's system id, object hash, object type and active flag; Lombok supplies the
     * setters and constructors, and the getters are written by hand.
     */
    @Setter
    @ToString
    @NoArgsConstructor
    @AllArgsConstructor
    public static class IrtLicenseItemShortData {

        private String systemId;

        private String objectHash;

        private String objectType;

        /**
         * Defaults to false when the no-arguments constructor is used.
         */
        private boolean active;

        public String getSystemId() {
            return systemId;
        }

        public String getObjectHash() {
            return objectHash;
        }

        public String getObjectType() {
            return objectType;
        }

        public boolean isActive() {
            return active;
        }
    }
}
