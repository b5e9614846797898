/*
 * Holds one configuration parameter's metadata together with its value for each landscape item id,
 * and turns lists of such rows into lookup forms. buildMapFromList indexes rows by parameter key.
 * toMetadataAndValueListForSpecifiedLandscapeItem picks each row's value for one landscape item
 * and substitutes an empty value for channel adapter password parameters that have none. toString
 * hides the values of credential parameters.
 */
package com.garravan.irt.common.model.transport;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.model.enumeration.TransportConfigurationParameterMetadataType;
import lombok.Data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Data
public class TransportConfigurationParameterData implements Serializable {

    private TransportConfigurationParameterMetadata transportConfigurationParameterMetadata;

    private Map<String, String> landscapeItemIdToValue;

    /**
     * Excluded from JSON, so this map is absent after a JSON round trip.
     */
    @JsonIgnore
    private Map<String, String> landscapeItemIdToEncryptedValueInOpenFormat;

    @Override
    public String toString() {
        // The value map is omitted when the metadata marks credentials; a null metadata throws
        // NullPointerException here.
        return String.format(
            "{parameterMetadata=%s%s}",
            transportConfigurationParameterMetadata,
            transportConfigurationParameterMetadata.isCredentials() ? "" : String.format(", landscapeItemIdToValue=%s", landscapeItemIdToValue)
        );
    }

    /**
     * Rows are keyed by parameter key, so when two rows share a key the later one replaces the
     * earlier. An empty list gives an empty map.
     */
    public static Map<String, TransportConfigurationParameterData> buildMapFromList(List<TransportConfigurationParameterData> transportConfigurationParameterDataList) {
        Map<String, TransportConfigurationParameterData> transportConfigurationParameterDataMap = new HashMap<>();
        for (TransportConfigurationParameterData transportConfigurationParameterData : transportConfigurationParameterDataList) {
            transportConfigurationParameterDataMap.put(
                transportConfigurationParameterData.getTransportConfigurationParameterMetadata().getParameterKey(),
                transportConfigurationParameterData
            );
        }
        return transportConfigurationParameterDataMap;
    }

    public static List<TransportConfigurationParameterMetadataAndValue> toMetadataAndValueListForSpecifiedLandscapeItem(
        List<TransportConfigurationParameterData> transportConfigurationParameterDataList,
        String targetLandscapeItemId
    ) {
        List<TransportConfigurationParameterMetadataAndValue> metadataAndValueList = new ArrayList<>();
        for (TransportConfigurationParameterData row : transportConfigurationParameterDataList) {
            Map<String, String> landscapeItemIdToValue = row.getLandscapeItemIdToValue();
            TransportConfigurationParameterMetadata transportConfigurationParameterMetadata = row.getTransportConfigurationParameterMetadata();

            // A row with no entry for the item is skipped unless the password case below applies.
            // For example, a row with {A=x} yields x for item A and nothing for item B. A row
            // whose map is null throws here.
            String value = landscapeItemIdToValue.get(targetLandscapeItemId);
            if (value != null) {
                metadataAndValueList.add(new TransportConfigurationParameterMetadataAndValue(transportConfigurationParameterMetadata, value));
            } else if (transportConfigurationParameterMetadata.getType().equals(TransportConfigurationParameterMetadataType.PRO_CHANNEL_ADAPTER_SPECIFIC_ATTRIBUTE_TRANSPORT_CONFIGURATION_PARAMETER_METADATA)) {
                ProChannelAdapterSpecificAttributeTransportConfigurationParameterMetadata proCaSaTcpm = (ProChannelAdapterSpecificAttributeTransportConfigurationParameterMetadata) transportConfigurationParameterMetadata;
                if (proCaSaTcpm.isPassword()) {
                    metadataAndValueList.add(new TransportConfigurationParameterMetadataAndValue(transportConfigurationParameterMetadata, ""));
                }
            }
        }
        return metadataAndValueList;
    }

}
