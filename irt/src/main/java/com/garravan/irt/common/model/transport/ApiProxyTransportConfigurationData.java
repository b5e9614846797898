/*
 * Transport configuration data for API proxies: a flag that denies transport, plus target endpoint
 * properties that are reported as the full parameter list under the API proxy data type.
 */
package com.garravan.irt.common.model.transport;

import com.garravan.irt.common.model.enumeration.TransportConfigurationDataType;
import lombok.Data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@Data
public class ApiProxyTransportConfigurationData implements TransportConfigurationData, Serializable {

    private boolean transportDenied;
    private List<TransportConfigurationParameterData> targetEndPointProperties;

    @Override
    public List<TransportConfigurationParameterData> getAllParameters() {
        // Returns a copy, so callers can change the list without affecting this object; if the
        // properties list is null, the ArrayList constructor throws NullPointerException.
        return new ArrayList<>(targetEndPointProperties);
    }

    @Override
    public TransportConfigurationDataType getType() {
        return TransportConfigurationDataType.API_PROXY_TRANSPORT_CONFIGURATION_DATA;
    }
}
