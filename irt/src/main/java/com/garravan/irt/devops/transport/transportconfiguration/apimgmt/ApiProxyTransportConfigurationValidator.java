/*
 * Checks an API proxy transport configuration so that every landscape item has at least one usable
 * value among three required target endpoint parameters. validate first builds, for each landscape
 * item id, the set of distinct usable values of those parameters. It then turns each item whose
 * set is empty into one validation error naming its system. The URL and target proxy name count
 * when not blank; the provider id counts only when not blank and not the literal NONE. Errors are
 * returned, not thrown, and their order follows hash map iteration.
 */
package com.garravan.irt.devops.transport.transportconfiguration.apimgmt;

import com.garravan.commons.Utils;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.transport.ApiProxyTransportConfigurationData;
import com.garravan.irt.common.model.transport.TransportConfigurationParameterData;
import com.garravan.irt.common.model.transport.TransportConfigurationValidationError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.SetUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class ApiProxyTransportConfigurationValidator {

    private static final Logger log = LoggerFactory.getLogger(ApiProxyTransportConfigurationValidator.class);
    /**
     * Names of the endpoint properties of which at least one must be filled per landscape item; as
     * a hash set, its order when joined into the error message is not fixed.
     */
    private static final Set<String> REQUIRED_PARAMETERS = SetUtils.hashSet(
        "targetEndpoint.url",
        "targetEndpoint.targetAPIProxyName",
        "targetEndpoint.provider_id"
    );

    public List<TransportConfigurationValidationError> validate(ApiProxyTransportConfigurationData transportConfigurationData,
                                                                Landscape landscape,
                                                                TrackedObject sourceApiProxyTrackedObject) {
        // The key set decides which items are checked, so every landscape item, the source
        // included, is validated.
        Map<String, LandscapeItem> landscapeItemIdToLandscapeItemMap = Utils.buildIdToObjectMap(
            landscape.getLandscapeItems(),
            AbstractEntity::getId
        );

        Map<String, Set<String>> landscapeItemIdToSetOfRequiredParameterValuesMap =
            getLandscapeItemIdToSetOfRequiredParameterValuesMap(
                transportConfigurationData,
                landscapeItemIdToLandscapeItemMap.keySet()
            );

        return getValidationErrors(
            landscapeItemIdToSetOfRequiredParameterValuesMap,
            landscapeItemIdToLandscapeItemMap,
            landscape,
            sourceApiProxyTrackedObject
        );
    }

    private Map<String, Set<String>> getLandscapeItemIdToSetOfRequiredParameterValuesMap(ApiProxyTransportConfigurationData transportConfigurationData,
                                                                                         Set<String> landscapeItemIds) {
        // Each item starts with an empty set, so an item with no value in any required parameter
        // still has an entry and is reported.
        Map<String, Set<String>> landscapeItemIdToSetOfRequiredParameterValuesMap = new HashMap<>();
        landscapeItemIds.forEach(
            key -> landscapeItemIdToSetOfRequiredParameterValuesMap.put(key, new HashSet<>())
        );
        for (TransportConfigurationParameterData parameterData : transportConfigurationData.getTargetEndPointProperties()) {
            String parameterName = parameterData.getTransportConfigurationParameterMetadata().getParameterName();
            // Parameters outside the required three are ignored; only provider_id has the NONE
            // value excluded.
            if (REQUIRED_PARAMETERS.contains(parameterName)) {
                processRequiredParameter(
                    parameterData,
                    landscapeItemIdToSetOfRequiredParameterValuesMap,
                    !"targetEndpoint.provider_id".equals(parameterName)
                );
            }
        }
        return landscapeItemIdToSetOfRequiredParameterValuesMap;
    }

    private void processRequiredParameter(TransportConfigurationParameterData parameterData,
                                          Map<String, Set<String>> landscapeItemIdToSetOfRequiredParameterValuesMap,
                                          boolean doAddNoneValue) {
        for (Map.Entry<String, Set<String>> landscapeItemIdToSetOfRequiredParameterValues : landscapeItemIdToSetOfRequiredParameterValuesMap.entrySet()) {
            String landscapeItemId = landscapeItemIdToSetOfRequiredParameterValues.getKey();
            Set<String> requiredParameterValues = landscapeItemIdToSetOfRequiredParameterValues.getValue();
            // An item missing from the parameter's value map gives null, which counts as blank and
            // adds nothing.
            String parameterValue = parameterData.getLandscapeItemIdToValue().get(landscapeItemId);
            // Example: a provider_id of NONE is skipped because doAddNoneValue is false for it,
            // while a url of NONE is kept because doAddNoneValue is true for the other two.
            if (StringUtils.isNotBlank(parameterValue) && (doAddNoneValue || !"NONE".equals(parameterValue))) {
                requiredParameterValues.add(parameterValue);
            }
        }
    }

    private List<TransportConfigurationValidationError> getValidationErrors(Map<String, Set<String>> landscapeItemIdToSetOfRequiredParameterValuesMap,
                                                                            Map<String, LandscapeItem> landscapeItemIdToLandscapeItemMap,
                                                                            Landscape landscape,
                                                                            TrackedObject sourceTrackedObject) {
        List<TransportConfigurationValidationError> transportConfigurationValidationErrors = new ArrayList<>();

        for (Map.Entry<String, Set<String>> landscapeItemIdToSetOfRequiredParameterValues : landscapeItemIdToSetOfRequiredParameterValuesMap.entrySet()) {
            String landscapeItemId = landscapeItemIdToSetOfRequiredParameterValues.getKey();
            Set<String> requiredParameterValues = landscapeItemIdToSetOfRequiredParameterValues.getValue();
            // Only emptiness matters: one usable value is enough, so a blank url and proxy name
            // with provider_id p1 passes, while blank url and proxy name with provider_id NONE
            // fails.
            if (requiredParameterValues.isEmpty()) {
                // The message names the item's agent system id and its system description.
                String validationError = String.format(
                    "One of the parameters: " + StringUtils.join(REQUIRED_PARAMETERS, ", ") + " should be not empty or not 'NONE' (it relates only to targetEndpoint.provider_id) on %s (%s)",
                    landscapeItemIdToLandscapeItemMap.get(landscapeItemId).getAgentSystemId(),
                    landscapeItemIdToLandscapeItemMap.get(landscapeItemId).getSystemDescription()
                );
                transportConfigurationValidationErrors.add(new TransportConfigurationValidationError(
                    landscape,
                    sourceTrackedObject,
                    validationError
                ));
            }
        }

        return transportConfigurationValidationErrors;
    }

}
