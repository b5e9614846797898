/*
 * Pairs a parameter's metadata with its value and keeps a separate open-format password that
 * toString leaves out. A static helper turns a list of pairs into a map keyed by parameter key.
 */
package com.garravan.irt.common.model.transport;

import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

@NoArgsConstructor
@Getter
@Setter
@ToString
public class TransportConfigurationParameterMetadataAndValue implements Serializable {

    private TransportConfigurationParameterMetadata transportConfigurationParameterMetadata;

    private String value;

    @ToString.Exclude
    private String passwordInOpenFormat;

    /**
     * The builder covers only metadata and value, so passwordInOpenFormat stays null until it is
     * set through its setter.
     */
    @Builder
    public TransportConfigurationParameterMetadataAndValue(TransportConfigurationParameterMetadata transportConfigurationParameterMetadata, String value) {
        this.transportConfigurationParameterMetadata = transportConfigurationParameterMetadata;
        this.value = value;
    }

    /**
     * Collectors.toMap rejects repeated keys, so two entries with the same parameter key make this
     * throw IllegalStateException. An entry with null metadata fails with a NullPointerException.
     */
    public static Map<String, TransportConfigurationParameterMetadataAndValue> buildParameterKeyToMetadataAndValueMap(List<TransportConfigurationParameterMetadataAndValue> channelProperties) {
        return channelProperties.stream()
            .collect(Collectors.toMap(
                    parameterMetadataAndValue -> parameterMetadataAndValue.getTransportConfigurationParameterMetadata().getParameterKey(),
                    Function.identity())
            );
    }
}
