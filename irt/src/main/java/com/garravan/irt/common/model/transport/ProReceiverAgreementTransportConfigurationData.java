/*
 * Holds transport settings for a receiver agreement, adding only a list of child object name
 * mappings to the parent data, with equality including the parent's fields.
 */
package com.garravan.irt.common.model.transport;

import com.garravan.irt.common.model.enumeration.TransportConfigurationDataType;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.ArrayList;
import java.util.List;

@Data
@EqualsAndHashCode(callSuper = true)
public class ProReceiverAgreementTransportConfigurationData extends ProAbstractTransportConfigurationData
    implements TransportConfigurationDataWithChildObjectNameMappings {

    private List<ChildObjectNameMapping> childObjectNameMappings;

    public ProReceiverAgreementTransportConfigurationData() {
        useScenarioMapping = false;
    }

    @Override
    public TransportConfigurationDataType getType() {
        return TransportConfigurationDataType.PRO_RECEIVER_AGREEMENT_TRANSPORT_CONFIGURATION_DATA;
    }

    @Override
    public List<TransportConfigurationParameterData> getAllParameters() {
        // Copies into a fresh list, name mapping parameters first, then object parameters; adding
        // to the result changes neither source.
        List<TransportConfigurationParameterData> parameters = new ArrayList<>(getObjectNameMappingParameters());
        parameters.addAll(getObjectParameters());

        return parameters;
    }

    @Override
    public List<ChildObjectNameMapping> getChildObjectNameMappings() {
        // Replaces a null list on demand, so this getter never returns null.
        if (childObjectNameMappings == null) {
            childObjectNameMappings = new ArrayList<>();
        }
        return childObjectNameMappings;
    }
}
