/*
 * Groups what is returned about one integration: its agent, tracked object, integration object and
 * artifact type, a test run id, an optional warning, and whether synchronization is needed.
 * Instances are made through the Lombok builder.
 */
package com.garravan.irt.common.dto.response;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Builder
@ToString
@Getter
@Setter
public class CpiHelperIntegrationResponse {

    private Agent agent;

    private TrackedObject trackedObject;

    private IntegrationObject integrationObject;

    private TrackedObjectType artifactObjectType;

    private String testRunId;

    private boolean needToSynchronize;

    private String warningMessage;
}
