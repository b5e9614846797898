package com.garravan.irt.devops.pitocpimigration.migrationprocess.api;

import com.garravan.irt.devops.pitocpimigration.dto.MigrationOptions;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.io.Serializable;

/**
 * One iFlow that a migration builds: its technical name and the options it is built with.
 */
@Getter
@Setter
@ToString
public class IFlowMigrationData implements Serializable {

    private String iflowTechnicalName;

    private MigrationOptions migrationOptions;
}
