/*
 * Holds one transport configuration together with its per-landscape-item metadata, validation
 * results, related-object information and target parameter values. The three-argument constructor
 * reorders the configuration's parameter lists by configuration type before storing it, so the
 * stored configuration has its parameters sorted by key. The remaining fields have only Lombok
 * setters. Fields marked JsonIgnore stay out of Jackson serialization, while the string form of
 * the validation errors remains in it.
 */
package com.garravan.irt.devops.transport.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.commons.Utils;
import com.garravan.irt.common.model.SecurityContentReference;
import com.garravan.irt.common.model.transport.ApiProxyTransportConfigurationData;
import com.garravan.irt.common.model.transport.CpiIflowTransportConfigurationData;
import com.garravan.irt.common.model.transport.KeyValueMapTransportConfigurationData;
import com.garravan.irt.common.model.transport.ObjectInfoAcrossCompositeLandscape;
import com.garravan.irt.common.model.transport.ProChannelTransportConfigurationData;
import com.garravan.irt.common.model.transport.RelatedObjectInfo;
import com.garravan.irt.common.model.transport.TransportConfigurationData;
import com.garravan.irt.common.model.transport.TransportConfigurationParameterData;
import com.garravan.irt.common.model.transport.TransportConfigurationParameterMetadataAndValue;
import com.garravan.irt.common.model.transport.TransportConfigurationValidationError;
import com.garravan.irt.devops.transport.pro.adaptermetadata.AttributeInfo;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Getter
@Setter
@ToString
public class CurrentTransportConfiguration {

    private TransportConfigurationData transportConfigurationData;
    private Map<String, TransportConfigurationObjectMetadata> landscapeItemToTransportConfigurationObjectMetadataMap;

    private Map<String, String> modulesMap;
    private Map<String, AttributeInfo> attributesInfoMap;

    private Map<String, List<SecurityContentReference>> landscapeItemIdToNotFoundSecurityContentReferencesMap;

    @JsonIgnore
    private List<SecurityContentReference> simpleSecurityContentReferences;

    @JsonIgnore
    private Map<String, SecurityContentReferenceStorage> landscapeItemIdToSecurityContentReferenceStorageMap;

    private List<String> validationErrors;

    /**
     * Excluded from JSON by Jackson; the serialized view of these errors is the validationErrors
     * string list built in the constructor.
     */
    @JsonIgnore
    private List<TransportConfigurationValidationError> transportConfigurationValidationErrors;

    private String reasonOfTransportDenied;

    private List<RelatedObjectInfo> relatedObjectInfoList;

    private List<ObjectInfoAcrossCompositeLandscape> objectInfoAcrossCompositeLandscapeList;

    private Map<String, TransportConfigurationParameterMetadataAndValue> targetObjectParameterValuesBeforeTransport;

    /**
     * Sorts lists inside the given configuration in place, so the caller's object changes as well;
     * a null configuration or a null type fails at the switch with NullPointerException.
     */
    public CurrentTransportConfiguration(TransportConfigurationData transportConfigurationData,
                                         Map<String, TransportConfigurationObjectMetadata> landscapeItemToTransportConfigurationObjectMetadataMap,
                                         List<TransportConfigurationValidationError> transportConfigurationValidationErrors) {

        this.landscapeItemToTransportConfigurationObjectMetadataMap = landscapeItemToTransportConfigurationObjectMetadataMap;
        this.transportConfigurationValidationErrors = transportConfigurationValidationErrors;
        // The string list is derived from the structured errors through Utils.getValuesList, with
        // getError as the extractor.
        this.validationErrors = Utils.getValuesList(transportConfigurationValidationErrors, TransportConfigurationValidationError::getError);

        switch (transportConfigurationData.getType()) {
            case PRO_CHANNEL_TRANSPORT_CONFIGURATION_DATA:
                ProChannelTransportConfigurationData proChannelTransportConfigurationData = (ProChannelTransportConfigurationData) transportConfigurationData;
                // Adapter-specific and module parameters are each sorted by parameter key, so keys
                // [timeout, address] become [address, timeout]; a null key makes the comparator
                // throw when it is compared.
                proChannelTransportConfigurationData.getAdapterSpecificAttributeParameters()
                    .sort(Comparator.comparing(parameter -> parameter.getTransportConfigurationParameterMetadata().getParameterKey()));
                proChannelTransportConfigurationData.getModuleParameters()
                    .sort(Comparator.comparing(parameter -> parameter.getTransportConfigurationParameterMetadata().getParameterKey()));
                break;
            case CPI_IFLOW_TRANSPORT_CONFIGURATION_DATA:
                CpiIflowTransportConfigurationData cpiIflowTransportConfigurationData = (CpiIflowTransportConfigurationData) transportConfigurationData;
                cpiIflowTransportConfigurationData.getExternalConfigurationParameters()
                    .sort(Comparator.comparing(parameter -> parameter.getTransportConfigurationParameterMetadata().getParameterKey()));
                break;
            case API_PROXY_TRANSPORT_CONFIGURATION_DATA:
                ApiProxyTransportConfigurationData apiProxyTransportConfigurationData = (ApiProxyTransportConfigurationData) transportConfigurationData;
                // The parameter named targetEndpoint.url is pulled out and placed first, and the
                // rest follow sorted by key; if several parameters carry that name, only the last
                // one is kept and the others are dropped.
                TransportConfigurationParameterData url = null;
                List<TransportConfigurationParameterData> targetEndPointProperties = new ArrayList<>();
                for (TransportConfigurationParameterData transportConfigurationParameterData : apiProxyTransportConfigurationData.getTargetEndPointProperties()) {
                    if (transportConfigurationParameterData.getTransportConfigurationParameterMetadata().getParameterName().equals("targetEndpoint.url")) {
                        url = transportConfigurationParameterData;
                    } else {
                        targetEndPointProperties.add(transportConfigurationParameterData);
                    }
                }
                // Example: properties named p, targetEndpoint.url and q with keys k2, k0 and k1
                // end up as the url entry, then q (k1), then p (k2); the url entry's own key plays
                // no part in the order.
                targetEndPointProperties.sort(Comparator.comparing(parameter -> parameter.getTransportConfigurationParameterMetadata().getParameterKey()));
                // A fresh list replaces the old one rather than clearing it, so the original list
                // object keeps its contents; with no url entry the result is only the sorted rest.
                apiProxyTransportConfigurationData.setTargetEndPointProperties(new ArrayList<>());
                if (url != null) {
                    apiProxyTransportConfigurationData.getTargetEndPointProperties().add(url);
                }
                apiProxyTransportConfigurationData.getTargetEndPointProperties().addAll(targetEndPointProperties);
                break;
            case KEY_VALUE_MAP_TRANSPORT_CONFIGURATION_DATA:
                KeyValueMapTransportConfigurationData keyValueMapTransportConfigurationData = (KeyValueMapTransportConfigurationData) transportConfigurationData;
                keyValueMapTransportConfigurationData.getValues()
                    .sort(Comparator.comparing(parameter -> parameter.getTransportConfigurationParameterMetadata().getParameterKey()));
                break;
            // Configuration types not listed above are stored without reordering.
            default:
                break;
        }

        this.transportConfigurationData = transportConfigurationData;
    }

    /**
     * Creates the map on the first call and keeps it, so callers get a non-null map they can add
     * to, and later calls return that same instance; Lombok generates no getter for this field
     * because one is declared.
     */
    public Map<String, TransportConfigurationParameterMetadataAndValue> getTargetObjectParameterValuesBeforeTransport() {
        if (targetObjectParameterValuesBeforeTransport == null) {
            targetObjectParameterValuesBeforeTransport = new HashMap<>();
        }
        return targetObjectParameterValuesBeforeTransport;
    }

    /**
     * Leaves every field null; targetObjectParameterValuesBeforeTransport is the only one its
     * getter fills on demand.
     */
    public CurrentTransportConfiguration() {
    }
}
