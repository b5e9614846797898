/*
 * Holds the directory-object parameter lists that transport configuration subclasses share, plus
 * static helpers that flatten them for one target landscape item. The getters create the
 * object-name-mapping and object parameter lists on first use, so callers never receive null. The
 * static collectors read through those getters and convert each list with
 * toMetadataAndValueListForSpecifiedLandscapeItem. They skip a list when its metadata type is in
 * the exclusion list. The map helpers either key the name-mapping entries by parameter name or
 * pass the collected list to buildParameterKeyToMetadataAndValueMap.
 */
package com.garravan.irt.common.model.transport;

import com.garravan.irt.common.model.enumeration.TransportConfigurationParameterMetadataType;
import com.garravan.irt.util.ProTransportsEnvironmentConfig;
import lombok.Data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.garravan.irt.common.model.enumeration.TransportConfigurationParameterMetadataType.PRO_DIRECTORY_OBJECT_NAME_TRANSPORT_CONFIGURATION_PARAMETER_METADATA;
import static com.garravan.irt.common.model.enumeration.TransportConfigurationParameterMetadataType.PRO_DIRECTORY_OBJECT_PROPERTY_TRANSPORT_CONFIGURATION_PARAMETER_METADATA;
import static com.garravan.irt.common.model.transport.TransportConfigurationParameterData.toMetadataAndValueListForSpecifiedLandscapeItem;
import static com.garravan.irt.common.model.transport.TransportConfigurationParameterMetadataAndValue.buildParameterKeyToMetadataAndValueMap;

@Data
public abstract class ProAbstractTransportConfigurationData implements TransportConfigurationData, Serializable {

    protected boolean transportDenied;
    /**
     * The default comes from the environment configuration when an instance is created; subclass
     * constructors may overwrite it, and the channel subclass always sets it to false.
     */
    protected boolean useScenarioMapping = ProTransportsEnvironmentConfig.USE_SCENARIO_MAPPING_BY_DEFAULT;

    protected List<TransportConfigurationParameterData> objectNameMappingParameters;
    protected List<TransportConfigurationParameterData> objectParameters;

    /**
     * Every element's metadata must be a
     * ProDirectoryObjectNameTransportConfigurationParameterMetadata, or the cast throws
     * ClassCastException. If two entries share a parameter name, the later one overwrites the
     * earlier in the map. A null list throws here, whereas the instance overload goes through the
     * lazy getter.
     */
    public static Map<String, TransportConfigurationParameterData> buildObjectNameMappingParametersMap(List<TransportConfigurationParameterData> objectNameMappingParameters) {
        Map<String, TransportConfigurationParameterData> parameterNameToTransportConfigurationParameterDataMap = new HashMap<>();
        for (TransportConfigurationParameterData transportConfigurationParameterData : objectNameMappingParameters) {
            ProDirectoryObjectNameTransportConfigurationParameterMetadata transportConfigurationParameterMetadata = (ProDirectoryObjectNameTransportConfigurationParameterMetadata) transportConfigurationParameterData.getTransportConfigurationParameterMetadata();
            parameterNameToTransportConfigurationParameterDataMap.put(transportConfigurationParameterMetadata.getParameterName(), transportConfigurationParameterData);
        }
        return parameterNameToTransportConfigurationParameterDataMap;
    }

    public static Map<String, TransportConfigurationParameterMetadataAndValue> collectDirectoryObjectPropertiesAsMap(ProAbstractTransportConfigurationData proTransportConfigurationData, String targetLandscapeItemId, List<TransportConfigurationParameterMetadataType> parameterTypesToExclude) {
        return buildParameterKeyToMetadataAndValueMap(collectDirectoryObjectProperties(proTransportConfigurationData, targetLandscapeItemId, parameterTypesToExclude));
    }

    /**
     * The result is a new mutable ArrayList, so callers such as the channel subclass may append to
     * it. Name-mapping values come first, then object parameter values. A null exclusion list
     * excludes nothing.
     */
    public static List<TransportConfigurationParameterMetadataAndValue> collectDirectoryObjectProperties(ProAbstractTransportConfigurationData proTransportConfigurationData, String targetLandscapeItemId, List<TransportConfigurationParameterMetadataType> parameterTypesToExclude) {
        if (parameterTypesToExclude == null) {
            parameterTypesToExclude = new ArrayList<>();
        }

        List<TransportConfigurationParameterMetadataAndValue> channelProperties = new ArrayList<>();
        // Exclusion is by metadata type for the whole list. Passing the name-mapping type drops
        // every object-name-mapping parameter, whatever its individual metadata.
        if (!parameterTypesToExclude.contains(PRO_DIRECTORY_OBJECT_NAME_TRANSPORT_CONFIGURATION_PARAMETER_METADATA)) {
            channelProperties.addAll(
                toMetadataAndValueListForSpecifiedLandscapeItem(
                    proTransportConfigurationData.getObjectNameMappingParameters(),
                    targetLandscapeItemId
                )
            );
        }
        if (!parameterTypesToExclude.contains(PRO_DIRECTORY_OBJECT_PROPERTY_TRANSPORT_CONFIGURATION_PARAMETER_METADATA)) {
            channelProperties.addAll(
                toMetadataAndValueListForSpecifiedLandscapeItem(
                    proTransportConfigurationData.getObjectParameters(),
                    targetLandscapeItemId
                )
            );
        }
        return channelProperties;
    }

    /**
     * Uses the lazy getter, so an unset list yields an empty map instead of a
     * NullPointerException.
     */
    public Map<String, TransportConfigurationParameterData> buildObjectNameMappingParametersMap() {
        return buildObjectNameMappingParametersMap(getObjectNameMappingParameters());
    }

    /**
     * The created list is stored in the field, so additions made through the returned reference
     * persist in this object.
     */
    public List<TransportConfigurationParameterData> getObjectNameMappingParameters() {
        if (objectNameMappingParameters == null) {
            objectNameMappingParameters = new ArrayList<>();
        }
        return objectNameMappingParameters;
    }

    public List<TransportConfigurationParameterData> getObjectParameters() {
        if (objectParameters == null) {
            objectParameters = new ArrayList<>();
        }
        return objectParameters;
    }
}
