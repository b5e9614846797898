package com.garravan.irt.devops.pitocpimigration.migrationprocess.api;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.io.Serializable;
import java.util.List;

/**
 * Migration settings of one receiver of the PI object, one entry per receiver interface.
 */
@Getter
@Setter
@ToString
public class ReceiverSettings implements Serializable {

    private List<InterfaceSettings> interfaceSettingsList;
}
