/*
 * Holds transport settings for a sender agreement: the parent data plus child object name
 * mappings, with equality and hash code also covering the parent's fields.
 */
package com.garravan.irt.common.model.transport;

import com.garravan.irt.common.model.enumeration.TransportConfigurationDataType;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.ArrayList;
import java.util.List;

@Data
@EqualsAndHashCode(callSuper = true)
public class ProSenderAgreementTransportConfigurationData extends ProAbstractTransportConfigurationData
    implements TransportConfigurationDataWithChildObjectNameMappings {

    private List<ChildObjectNameMapping> childObjectNameMappings;

    public ProSenderAgreementTransportConfigurationData() {
        useScenarioMapping = false;
    }

    @Override
    public TransportConfigurationDataType getType() {
        return TransportConfigurationDataType.PRO_SENDER_AGREEMENT_TRANSPORT_CONFIGURATION_DATA;
    }

    @Override
    public List<TransportConfigurationParameterData> getAllParameters() {
        // Builds a new list on each call, name mapping parameters ahead of object parameters.
        List<TransportConfigurationParameterData> parameters = new ArrayList<>(getObjectNameMappingParameters());
        parameters.addAll(getObjectParameters());

        return parameters;
    }

    @Override
    public List<ChildObjectNameMapping> getChildObjectNameMappings() {
        // A list set to null through the setter is replaced here by a new empty list on the next
        // read.
        if (childObjectNameMappings == null) {
            childObjectNameMappings = new ArrayList<>();
        }
        return childObjectNameMappings;
    }
}
