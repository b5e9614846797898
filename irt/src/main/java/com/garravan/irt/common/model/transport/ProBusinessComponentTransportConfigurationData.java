package com.garravan.irt.common.model.transport;

import com.garravan.irt.common.model.enumeration.TransportConfigurationDataType;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Transport configuration of a business component: the mappings of its name and the values of its properties
 * per target landscape item.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class ProBusinessComponentTransportConfigurationData extends ProAbstractTransportConfigurationData {

    @Override
    public TransportConfigurationDataType getType() {
        return TransportConfigurationDataType.PRO_BUSINESS_COMPONENT_TRANSPORT_CONFIGURATION_DATA;
    }

    @Override
    public List<TransportConfigurationParameterData> getAllParameters() {
        // Name-mapping parameters come first, then object parameters; the list is new on every call.
        List<TransportConfigurationParameterData> parameters = new ArrayList<>(getObjectNameMappingParameters());
        parameters.addAll(getObjectParameters());
        return parameters;
    }
}
