/*
 * Mutable holder pairing one PI integration object id with a list of CPI iFlow ids.
 */
package com.garravan.irt.devops.pitocpimigration.dto.request;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.List;

@ToString
@Getter
@Setter
public class LinkPiAndCpiObjectsRequest {

    private String piIntegrationObjectId;
    private List<String> cpiIFlowIds;

}
