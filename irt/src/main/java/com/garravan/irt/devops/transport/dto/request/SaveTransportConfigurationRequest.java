package com.garravan.irt.devops.transport.dto.request;

import com.garravan.irt.common.model.transport.TransportConfigurationData;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.Set;

@Getter
@Setter
@ToString
public class SaveTransportConfigurationRequest {

    private TransportConfigurationData transportConfigurationData;

    /**
     * Null when absent from the request; no default empty set is assigned here.
     */
    private Set<String> landscapeItemIdsToUpdate;
}
