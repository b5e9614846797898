/*
 * Bundles saved transport configuration data with the landscape id and tracked object group id it
 * applies to, exposed through getters and setters.
 */
package com.garravan.irt.devops.transport.dto;

import com.garravan.irt.common.model.transport.TransportConfigurationData;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class TransportConfigurationSavedPayloadDto {

    private String landscapeId;

    private String trackedObjectGroupId;

    private TransportConfigurationData transportConfigurationData;

}
