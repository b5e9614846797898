/*
 * Common contract for the per-kind transport data held in TransportConfiguration's AdditionalData.
 * Jackson picks the implementing class from a "type" name in the JSON, and implementations expose
 * their parameters, a transport-denied flag and their kind. Copying settings between landscape
 * items is opt-in: supportsCopyingOfLandscapeItemsConfiguration returns false and
 * copyLandscapeItemsConfiguration returns an empty set unless an implementation overrides them.
 */
package com.garravan.irt.common.model.transport;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.garravan.irt.common.model.enumeration.TransportConfigurationDataType;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Reads and writes a "type" property whose value names a subtype from the list below; a new
 * implementation needs an entry here before JSON carrying its name can be read back.
 */
@JsonTypeInfo(
    use = JsonTypeInfo.Id.NAME,
    property = "type"
)
@JsonSubTypes(value = {
    @JsonSubTypes.Type(value = ProChannelTransportConfigurationData.class,        name = "PRO_CHANNEL_TRANSPORT_CONFIGURATION_DATA"),
    @JsonSubTypes.Type(value = ProPartyTransportConfigurationData.class,          name = "PRO_PARTY_TRANSPORT_CONFIGURATION_DATA"),
    @JsonSubTypes.Type(value = ProBusinessSystemTransportConfigurationData.class, name = "PRO_BUSINESS_SYSTEM_TRANSPORT_CONFIGURATION_DATA"),
    @JsonSubTypes.Type(value = ProBusinessComponentTransportConfigurationData.class, name = "PRO_BUSINESS_COMPONENT_TRANSPORT_CONFIGURATION_DATA"),
    @JsonSubTypes.Type(value = ProIcoTransportConfigurationData.class, name = "PRO_ICO_TRANSPORT_CONFIGURATION_DATA"),
    @JsonSubTypes.Type(value = ProSenderAgreementTransportConfigurationData.class, name = "PRO_SENDER_AGREEMENT_TRANSPORT_CONFIGURATION_DATA"),
    @JsonSubTypes.Type(value = ProReceiverAgreementTransportConfigurationData.class, name = "PRO_RECEIVER_AGREEMENT_TRANSPORT_CONFIGURATION_DATA"),
    @JsonSubTypes.Type(value = ProScenarioTransportConfigurationData.class, name = "PRO_SCENARIO_TRANSPORT_CONFIGURATION_DATA"),
    @JsonSubTypes.Type(value = CpiIflowTransportConfigurationData.class, name = "CPI_IFLOW_TRANSPORT_CONFIGURATION_DATA"),
    @JsonSubTypes.Type(value = ApiProxyTransportConfigurationData.class, name = "API_PROXY_TRANSPORT_CONFIGURATION_DATA"),
    @JsonSubTypes.Type(value = KeyValueMapTransportConfigurationData.class, name = "KEY_VALUE_MAP_TRANSPORT_CONFIGURATION_DATA")
})
public interface TransportConfigurationData {

    // This is a computed view, so it is kept out of the written JSON.
    @JsonIgnore
    List<TransportConfigurationParameterData> getAllParameters();

    boolean isTransportDenied();

    void setTransportDenied(boolean transportDenied);

    @JsonIgnore
    TransportConfigurationDataType getType();

    default boolean supportsCopyingOfLandscapeItemsConfiguration() {
        return false;
    }

    // The default ignores its arguments and returns a new empty set; overriding types decide what
    // the returned ids mean.
    default Set<String> copyLandscapeItemsConfiguration(TransportConfigurationData sourceTransportConfigurationData,
                                                        Set<String> landscapeItemIds, String sourceLandscapeItemId) {
        return new HashSet<>();
    }

    // This is an unchecked cast: a wrong class is not detected here and surfaces as a
    // ClassCastException where the result is used as the subtype.
    default <T extends TransportConfigurationData> T as(Class<T> subtype) {
        return (T) this;
    }

}
