package com.garravan.irt.devops.pitocpimigration.dto.request;

import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.ReceiverSettings;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.List;

/**
 * Asks for the receiver determination XSLT of a PI object under the given receiver settings.
 */
@Getter
@Setter
@ToString
public class BuildReceiverDeterminationXsltRequest {

    private String piIntegrationObjectId;

    private List<ReceiverSettings> receiverSettingsList;
}
