/*
 * Holds transport settings for an integrated configuration object: child object name mappings,
 * routing rules, receiver projections and two flags, with equality also covering the parent's
 * fields. getAllParameters returns a new list that puts the name mapping parameters before the
 * object parameters.
 */
package com.garravan.irt.common.model.transport;

import com.garravan.irt.common.model.devops.routingrules.RoutingRulesConfig;
import com.garravan.irt.common.model.enumeration.TransportConfigurationDataType;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.ArrayList;
import java.util.List;

@Data
@EqualsAndHashCode(callSuper = true)
public class ProIcoTransportConfigurationData extends ProAbstractTransportConfigurationData
    implements TransportConfigurationDataWithChildObjectNameMappings {

    private List<ChildObjectNameMapping> childObjectNameMappings;
    private RoutingRulesConfig routingRulesConfig;
    private List<ReceiverProjectionConfig> receiverProjectionConfigs;
    private boolean mergeICOs;
    private boolean applyProjectionBeforeNameMapping;

    public ProIcoTransportConfigurationData() {
        // Turns off the inherited useScenarioMapping; both of this class's own flags also start
        // false.
        useScenarioMapping = false;
        mergeICOs = false;
        applyProjectionBeforeNameMapping = false;
    }

    @Override
    public TransportConfigurationDataType getType() {
        return TransportConfigurationDataType.PRO_ICO_TRANSPORT_CONFIGURATION_DATA;
    }

    @Override
    public List<TransportConfigurationParameterData> getAllParameters() {
        List<TransportConfigurationParameterData> parameters = new ArrayList<>(getObjectNameMappingParameters());
        parameters.addAll(getObjectParameters());

        return parameters;
    }

    @Override
    public List<ChildObjectNameMapping> getChildObjectNameMappings() {
        // Created on first read, so callers never get null and items added to the returned list
        // stay in this object.
        if (childObjectNameMappings == null) {
            childObjectNameMappings = new ArrayList<>();
        }
        return childObjectNameMappings;
    }
}
