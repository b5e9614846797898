/*
 * Mutable holder for a PI integration object id and a single CPI iFlow id.
 */
package com.garravan.irt.devops.pitocpimigration.dto.request;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@ToString
@Getter
@Setter
public class DeleteLinkBetweenPiAndCpiObjectsRequest {

    private String piIntegrationObjectId;
    private String cpiIFlowId;

}
