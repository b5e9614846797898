/*
 * Holds transport settings for a scenario, extending the parent data with child object name
 * mappings and reporting its own configuration data type.
 */
package com.garravan.irt.common.model.transport;

import com.garravan.irt.common.model.enumeration.TransportConfigurationDataType;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.ArrayList;
import java.util.List;

@Data
@EqualsAndHashCode(callSuper = true)
public class ProScenarioTransportConfigurationData extends ProAbstractTransportConfigurationData
    implements TransportConfigurationDataWithChildObjectNameMappings {

    private List<ChildObjectNameMapping> childObjectNameMappings;

    public ProScenarioTransportConfigurationData() {
        // Turns off the inherited scenario mapping flag for this type.
        useScenarioMapping = false;
    }

    @Override
    public TransportConfigurationDataType getType() {
        return TransportConfigurationDataType.PRO_SCENARIO_TRANSPORT_CONFIGURATION_DATA;
    }

    @Override
    public List<TransportConfigurationParameterData> getAllParameters() {
        // Order of the result: every name mapping parameter, then every object parameter.
        List<TransportConfigurationParameterData> parameters = new ArrayList<>(getObjectNameMappingParameters());
        parameters.addAll(getObjectParameters());

        return parameters;
    }

    @Override
    public List<ChildObjectNameMapping> getChildObjectNameMappings() {
        // Lazily creates the list so it can be filled through the returned reference.
        if (childObjectNameMappings == null) {
            childObjectNameMappings = new ArrayList<>();
        }
        return childObjectNameMappings;
    }
}
