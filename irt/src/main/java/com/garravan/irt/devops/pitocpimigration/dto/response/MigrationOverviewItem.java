/*
 * Mutable row pairing one PI integration object with its CPI iflow, their test case counts, a
 * production flag, the PI object data and who migrated or changed it and when; Lombok supplies
 * accessors and toString.
 */
package com.garravan.irt.devops.pitocpimigration.dto.response;

import com.garravan.irt.common.model.CpiObjectShortInfo;
import com.garravan.irt.common.model.PiObjectShortInfo;
import com.garravan.irt.common.model.ProIntegrationObjectData;
import com.garravan.irt.common.model.enumeration.MigrationVendor;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.Date;

@Getter
@Setter
@ToString
public class MigrationOverviewItem {

    private PiObjectShortInfo piIntegrationObject;
    private CpiObjectShortInfo cpiIflow;
    private int piTestCases;
    private int cpiTestCases;
    /**
     * Boxed Boolean, so besides true and false it may also be null.
     */
    private Boolean cpiIflowIsInProduction;
    private ProIntegrationObjectData piObjectData;
    private String migratedBy;
    private Date migratedAt;
    private MigrationVendor migrationVendor;
    private String changedBy;
    private Date changedAt;
}
