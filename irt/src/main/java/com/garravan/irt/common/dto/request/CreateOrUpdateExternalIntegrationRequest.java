/*
 * Request holder giving a name, integration type and free-form additional data for creating or
 * updating an external integration.
 */
package com.garravan.irt.common.dto.request;

import com.garravan.irt.common.model.enumeration.ExternalIntegrationType;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class CreateOrUpdateExternalIntegrationRequest {

    private String name;
    private ExternalIntegrationType integrationType;
    private String additionalData;
}
