package com.garravan.irt.devops.pitocpimigration.migrationprocess.api;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.io.Serializable;

/**
 * Migration settings of one receiver interface: the iFlow built for it, if any.
 */
@Getter
@Setter
@ToString
public class InterfaceSettings implements Serializable {

    private IFlowMigrationData iflowMigrationData;
}
