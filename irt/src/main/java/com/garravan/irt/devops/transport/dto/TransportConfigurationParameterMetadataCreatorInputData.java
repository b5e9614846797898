/*
 * Describes one transport configuration parameter for a metadata creator: its name, which metadata
 * type it belongs to, and, for module properties, a group id. Callers build instances through the
 * static factories, each of which fixes the type so that only the name varies. The no-args
 * constructor and setters are also available for building or changing an instance field by field.
 * Only the module property factory fills the group id, so every other factory leaves it null.
 */
package com.garravan.irt.devops.transport.dto;

import com.garravan.irt.common.model.enumeration.TransportConfigurationParameterMetadataType;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class TransportConfigurationParameterMetadataCreatorInputData {

    private String parameterName;

    private TransportConfigurationParameterMetadataType transportConfigurationParameterMetadataType;

    /**
     * Set only by createForProChannelModuleProperty among the factories, and it stays null for
     * every other parameter type unless the setter is called.
     */
    private String parameterGroupId;

    /**
     * Leaves parameterGroupId null; every factory delegates here to pair a name with one fixed
     * type.
     */
    public TransportConfigurationParameterMetadataCreatorInputData(String parameterName,
                                                                   TransportConfigurationParameterMetadataType transportConfigurationParameterMetadataType) {
        this.parameterName = parameterName;
        this.transportConfigurationParameterMetadataType = transportConfigurationParameterMetadataType;
    }

    /**
     * Each createFor factory differs only in the type constant it passes, and the name is stored
     * as given, with no check for null or blank.
     */
    public static TransportConfigurationParameterMetadataCreatorInputData createForCpiIFlow(String parameterName) {
        return new TransportConfigurationParameterMetadataCreatorInputData(
            parameterName,
            TransportConfigurationParameterMetadataType.CPI_IFLOW_TRANSPORT_CONFIGURATION_PARAMETER_METADATA
        );
    }

    public static TransportConfigurationParameterMetadataCreatorInputData createForProChannelAdapterSpecificAttr(String parameterName) {
        return new TransportConfigurationParameterMetadataCreatorInputData(
            parameterName,
            TransportConfigurationParameterMetadataType.PRO_CHANNEL_ADAPTER_SPECIFIC_ATTRIBUTE_TRANSPORT_CONFIGURATION_PARAMETER_METADATA
        );
    }

    /**
     * Module properties need a group id as well as a name, so this factory sets it after
     * construction; for example, name "timeout" with group "g1" yields the module property type
     * with parameterGroupId "g1".
     */
    public static TransportConfigurationParameterMetadataCreatorInputData createForProChannelModuleProperty(String parameterName, String parameterGroupId) {
        TransportConfigurationParameterMetadataCreatorInputData transportConfigurationParameterMetadataCreatorInputData = new TransportConfigurationParameterMetadataCreatorInputData(
            parameterName,
            TransportConfigurationParameterMetadataType.PRO_CHANNEL_MODULE_PROPERTY_TRANSPORT_CONFIGURATION_PARAMETER_METADATA
        );
        transportConfigurationParameterMetadataCreatorInputData.setParameterGroupId(parameterGroupId);
        return transportConfigurationParameterMetadataCreatorInputData;
    }

    public static TransportConfigurationParameterMetadataCreatorInputData createForProDirectoryObjectName(String parameterName) {
        return new TransportConfigurationParameterMetadataCreatorInputData(
            parameterName,
            TransportConfigurationParameterMetadataType.PRO_DIRECTORY_OBJECT_NAME_TRANSPORT_CONFIGURATION_PARAMETER_METADATA
        );
    }

    public static TransportConfigurationParameterMetadataCreatorInputData createForProDirectoryObjectProperty(String parameterName) {
        return new TransportConfigurationParameterMetadataCreatorInputData(
            parameterName,
            TransportConfigurationParameterMetadataType.PRO_DIRECTORY_OBJECT_PROPERTY_TRANSPORT_CONFIGURATION_PARAMETER_METADATA
        );
    }

    public static TransportConfigurationParameterMetadataCreatorInputData createForKeyValueMap(String parameterName) {
        return new TransportConfigurationParameterMetadataCreatorInputData(
            parameterName,
            TransportConfigurationParameterMetadataType.KEY_VALUE_MAP_TRANSPORT_CONFIGURATION_PARAMETER_METADATA
        );
    }

    public static TransportConfigurationParameterMetadataCreatorInputData createForApiProxy(String parameterName) {
        return new TransportConfigurationParameterMetadataCreatorInputData(
            parameterName,
            TransportConfigurationParameterMetadataType.API_PROXY_TRANSPORT_CONFIGURATION_PARAMETER_METADATA
        );
    }

}
