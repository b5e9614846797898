package com.garravan.irt.devops.pitocpimigration.dto.request;

import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.InterfaceSettings;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.List;

/**
 * Asks for the interface determination XSLT of a PI object under the given interface settings.
 */
@Getter
@Setter
@ToString
public class BuildInterfaceDeterminationXsltRequest {

    private String piIntegrationObjectId;

    private List<InterfaceSettings> interfaceSettingsList;
}
