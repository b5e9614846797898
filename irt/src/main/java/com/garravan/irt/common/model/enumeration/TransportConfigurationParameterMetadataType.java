/*
 * Kinds of transport configuration parameter metadata, each with a display title and a flag saying
 * whether its value can be inherited from the target. fromTitle turns a title back into its
 * constant.
 */
package com.garravan.irt.common.model.enumeration;

import java.util.Arrays;

public enum TransportConfigurationParameterMetadataType {

    CPI_IFLOW_TRANSPORT_CONFIGURATION_PARAMETER_METADATA("IFlow parameter", true),
    PRO_CHANNEL_ADAPTER_SPECIFIC_ATTRIBUTE_TRANSPORT_CONFIGURATION_PARAMETER_METADATA("Channel adapter parameter", true),
    PRO_CHANNEL_MODULE_PROPERTY_TRANSPORT_CONFIGURATION_PARAMETER_METADATA("Channel module parameter", true),
    PRO_DIRECTORY_OBJECT_NAME_TRANSPORT_CONFIGURATION_PARAMETER_METADATA("Directory object name parameter", false),
    PRO_DIRECTORY_OBJECT_PROPERTY_TRANSPORT_CONFIGURATION_PARAMETER_METADATA("Directory object parameter", true),
    API_PROXY_TRANSPORT_CONFIGURATION_PARAMETER_METADATA("Api Proxy parameter", false),
    KEY_VALUE_MAP_TRANSPORT_CONFIGURATION_PARAMETER_METADATA("Key Value Map parameter", true);

    private final String title;
    /**
     * False only for PRO_DIRECTORY_OBJECT_NAME_TRANSPORT_CONFIGURATION_PARAMETER_METADATA and
     * API_PROXY_TRANSPORT_CONFIGURATION_PARAMETER_METADATA.
     */
    private final boolean inheritableFromTarget;

    TransportConfigurationParameterMetadataType(String title, boolean inheritableFromTarget) {
        this.title = title;
        this.inheritableFromTarget = inheritableFromTarget;
    }

    public String getTitle() {
        return title;
    }

    public boolean isInheritableFromTarget() {
        return inheritableFromTarget;
    }

    /**
     * Exact, case-sensitive title match, e.g. "IFlow parameter" gives
     * CPI_IFLOW_TRANSPORT_CONFIGURATION_PARAMETER_METADATA while "iflow parameter" throws
     * IllegalArgumentException; a null title matches nothing and throws too. The titles are all
     * distinct, so findFirst never has to choose.
     */
    public static TransportConfigurationParameterMetadataType fromTitle(String title) {
        return Arrays.stream(TransportConfigurationParameterMetadataType.values())
            .filter(parameterMetadata -> parameterMetadata.getTitle().equals(title))
            .findFirst()
            .orElseThrow(() -> new IllegalArgumentException(
                String.format(
                    "Transport configuration parameter metadata type with title '%s' doesn't exist!", title
                )
            ));
    }
}
