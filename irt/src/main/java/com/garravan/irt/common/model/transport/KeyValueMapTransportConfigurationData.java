/*
 * Key-value map configuration data: its parameter values in a list, plus flags for transport
 * denial and encryption, and a fixed data type tag.
 */
package com.garravan.irt.common.model.transport;

import com.garravan.irt.common.model.enumeration.TransportConfigurationDataType;
import lombok.Data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@Data
public class KeyValueMapTransportConfigurationData implements TransportConfigurationData, Serializable {

    private List<TransportConfigurationParameterData> values;
    private boolean transportDenied;

    private boolean encrypted;

    @Override
    public TransportConfigurationDataType getType() {
        return TransportConfigurationDataType.KEY_VALUE_MAP_TRANSPORT_CONFIGURATION_DATA;
    }

    @Override
    public List<TransportConfigurationParameterData> getAllParameters() {
        // Returns a copy, so changes to the result do not alter values; the ArrayList copy
        // constructor throws NullPointerException if values was never set.
        return new ArrayList<>(values);
    }

}
