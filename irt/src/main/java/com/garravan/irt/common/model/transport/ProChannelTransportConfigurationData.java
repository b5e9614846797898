/*
 * Extends the shared directory-object configuration with adapter-specific attribute and module
 * parameter lists, both created lazily like the inherited ones. collectChannelProperties reuses
 * the inherited collector and then appends the two channel lists, honouring the same type-based
 * exclusion list. getAllParameters concatenates all four lists. buildCommunicationChannelID reads
 * the name-mapping values for one target landscape item into a CommunicationChannelID.
 */
package com.garravan.irt.common.model.transport;

import com.garravan.integration.directory.dto.CommunicationChannelID;
import com.garravan.irt.common.model.enumeration.TransportConfigurationDataType;
import com.garravan.irt.common.model.enumeration.TransportConfigurationParameterMetadataType;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static com.garravan.irt.common.model.enumeration.TransportConfigurationDataType.PRO_CHANNEL_TRANSPORT_CONFIGURATION_DATA;
import static com.garravan.irt.common.model.enumeration.TransportConfigurationParameterMetadataType.PRO_CHANNEL_ADAPTER_SPECIFIC_ATTRIBUTE_TRANSPORT_CONFIGURATION_PARAMETER_METADATA;
import static com.garravan.irt.common.model.enumeration.TransportConfigurationParameterMetadataType.PRO_CHANNEL_MODULE_PROPERTY_TRANSPORT_CONFIGURATION_PARAMETER_METADATA;
import static com.garravan.irt.common.model.enumeration.TransportConfigurationParameterMetadataType.PRO_DIRECTORY_OBJECT_NAME_TRANSPORT_CONFIGURATION_PARAMETER_METADATA;
import static com.garravan.irt.common.model.transport.ProDirectoryObjectNameTransportConfigurationParameterMetadata.getParameterNameForChannelParameter;
import static com.garravan.irt.common.model.transport.ProDirectoryObjectNameTransportConfigurationParameterMetadata.getParameterNameForComponentParameter;
import static com.garravan.irt.common.model.transport.ProDirectoryObjectNameTransportConfigurationParameterMetadata.getParameterNameForPartyParameter;
import static com.garravan.irt.common.model.transport.TransportConfigurationParameterData.toMetadataAndValueListForSpecifiedLandscapeItem;
import static com.garravan.irt.common.model.transport.TransportConfigurationParameterMetadataAndValue.buildParameterKeyToMetadataAndValueMap;

/**
 * Lombok skips generating the two getters written by hand below, so those lazy versions are the
 * ones used everywhere, including by getAllParameters and the static collector.
 */
@Getter
@Setter
@ToString
@EqualsAndHashCode(callSuper = true)
public class ProChannelTransportConfigurationData extends ProAbstractTransportConfigurationData {

    private List<TransportConfigurationParameterData> adapterSpecificAttributeParameters;
    private List<TransportConfigurationParameterData> moduleParameters;

    /**
     * Replaces the environment-wide default set by the field initializer, so channel
     * configurations start with scenario mapping off whatever that default is.
     */
    public ProChannelTransportConfigurationData() {
        useScenarioMapping = false;
    }

    public static Map<String, TransportConfigurationParameterMetadataAndValue> collectChannelPropertiesAsMap(ProChannelTransportConfigurationData proChannelTransportConfigurationData, String targetLandscapeItemId, List<TransportConfigurationParameterMetadataType> parameterTypesToExclude) {
        return buildParameterKeyToMetadataAndValueMap(collectChannelProperties(proChannelTransportConfigurationData, targetLandscapeItemId, parameterTypesToExclude));
    }

    /**
     * The null check is repeated here because the parent replaces only its own parameter variable.
     * The contains calls below would otherwise run on the caller's null.
     */
    public static List<TransportConfigurationParameterMetadataAndValue> collectChannelProperties(ProChannelTransportConfigurationData proChannelTransportConfigurationData, String targetLandscapeItemId, List<TransportConfigurationParameterMetadataType> parameterTypesToExclude) {
        if (parameterTypesToExclude == null) {
            parameterTypesToExclude = new ArrayList<>();
        }

        // The parent returns a fresh ArrayList, so appending to it is safe. The final order is
        // name mapping, object, adapter-specific attribute, then module values.
        List<TransportConfigurationParameterMetadataAndValue> channelProperties = ProAbstractTransportConfigurationData.collectDirectoryObjectProperties(proChannelTransportConfigurationData, targetLandscapeItemId, parameterTypesToExclude);

        // With an exclusion list of just the module property type, the result holds the
        // name-mapping, object and adapter-specific attribute values, and leaves out the module
        // values.
        if (!parameterTypesToExclude.contains(PRO_CHANNEL_ADAPTER_SPECIFIC_ATTRIBUTE_TRANSPORT_CONFIGURATION_PARAMETER_METADATA)) {
            channelProperties.addAll(toMetadataAndValueListForSpecifiedLandscapeItem(proChannelTransportConfigurationData.getAdapterSpecificAttributeParameters(), targetLandscapeItemId));
        }

        if (!parameterTypesToExclude.contains(PRO_CHANNEL_MODULE_PROPERTY_TRANSPORT_CONFIGURATION_PARAMETER_METADATA)) {
            channelProperties.addAll(toMetadataAndValueListForSpecifiedLandscapeItem(proChannelTransportConfigurationData.getModuleParameters(), targetLandscapeItemId));
        }
        return channelProperties;
    }

    @Override
    public TransportConfigurationDataType getType() {
        return PRO_CHANNEL_TRANSPORT_CONFIGURATION_DATA;
    }

    @Override
    public List<TransportConfigurationParameterData> getAllParameters() {
        // The list is copied before appending so the stored name-mapping list is not changed.
        // Every getter guarantees a non-null list, so an unset list adds nothing.
        List<TransportConfigurationParameterData> parameters = new ArrayList<>(getObjectNameMappingParameters());
        parameters.addAll(getObjectParameters());
        parameters.addAll(getAdapterSpecificAttributeParameters());
        parameters.addAll(getModuleParameters());
        return parameters;
    }

    public List<TransportConfigurationParameterData> getAdapterSpecificAttributeParameters() {
        if (adapterSpecificAttributeParameters == null) {
            adapterSpecificAttributeParameters = new ArrayList<>();
        }
        return adapterSpecificAttributeParameters;
    }

    public List<TransportConfigurationParameterData> getModuleParameters() {
        if (moduleParameters == null) {
            moduleParameters = new ArrayList<>();
        }
        return moduleParameters;
    }

    /**
     * Only entries whose metadata type is the directory-object name type are used. The names
     * "party", "service" and "channelID" set the party, component and channel ids, and other names
     * are ignored. If a name appears twice, the later value wins. Ids with no matching entry keep
     * whatever a new CommunicationChannelID holds.
     */
    public CommunicationChannelID buildCommunicationChannelID(String targetLandscapeItemId) {
        List<TransportConfigurationParameterMetadataAndValue> objectNameMappingParameters = toMetadataAndValueListForSpecifiedLandscapeItem(getObjectNameMappingParameters(), targetLandscapeItemId);
        CommunicationChannelID mappedCommunicationChannelID = new CommunicationChannelID();
        for (TransportConfigurationParameterMetadataAndValue objectNameMappingParameterMetadataAndValue : objectNameMappingParameters) {
            TransportConfigurationParameterMetadata transportConfigurationParameterMetadata = objectNameMappingParameterMetadataAndValue.getTransportConfigurationParameterMetadata();
            // Entries of any other metadata type are skipped even if their parameter name happens
            // to match one of the three names.
            if (!PRO_DIRECTORY_OBJECT_NAME_TRANSPORT_CONFIGURATION_PARAMETER_METADATA.equals(transportConfigurationParameterMetadata.getType())) {
                continue;
            }
            if (transportConfigurationParameterMetadata.getParameterName().equals(getParameterNameForPartyParameter())) {
                mappedCommunicationChannelID.setPartyID(objectNameMappingParameterMetadataAndValue.getValue());
            } else if (transportConfigurationParameterMetadata.getParameterName().equals(getParameterNameForComponentParameter())) {
                mappedCommunicationChannelID.setComponentID(objectNameMappingParameterMetadataAndValue.getValue());
            } else if (transportConfigurationParameterMetadata.getParameterName().equals(getParameterNameForChannelParameter())) {
                mappedCommunicationChannelID.setChannelID(objectNameMappingParameterMetadataAndValue.getValue());
            }
        }
        return mappedCommunicationChannelID;
    }
}
