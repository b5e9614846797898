/*
 * Transport configuration data for integration flows, holding external configuration parameters
 * whose values are keyed by landscape item id. Besides reporting its type and a copy of its
 * parameters, it can copy values from another object of the same type. Each parameter here is
 * matched to a source parameter by parameter key. Pairs whose source-inheritance flags differ are
 * skipped and reported by name, and the values of the other pairs are written into this object's
 * parameters in place.
 */
package com.garravan.irt.common.model.transport;

import com.garravan.irt.common.model.enumeration.TransportConfigurationDataType;
import com.garravan.irt.common.model.exception.ApplicationModelException;
import lombok.Data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;

@Data
public class CpiIflowTransportConfigurationData implements TransportConfigurationData, Serializable {

    private boolean transportDenied;

    private boolean usedForParticularVersion;

    private List<TransportConfigurationParameterData> externalConfigurationParameters;

    @Override
    public TransportConfigurationDataType getType() {
        return TransportConfigurationDataType.CPI_IFLOW_TRANSPORT_CONFIGURATION_DATA;
    }

    @Override
    public List<TransportConfigurationParameterData> getAllParameters() {
        // Returns a copy; a null parameter list makes the ArrayList constructor throw
        // NullPointerException.
        return new ArrayList<>(externalConfigurationParameters);
    }

    @Override
    public boolean supportsCopyingOfLandscapeItemsConfiguration() {
        return true;
    }

    /**
     * This method copies iflow parameters from one landscape item to another.
     *
     * @param genericSourceTransportConfigurationData transport configuration data of iflow from which the configuration will be copied
     * @param landscapeItemIds                        ids of landscape items to which the configuration should be copied
     * @param sourceLandscapeItemId                   id of landscape item which is the source of config
     * @return names of parameters skipped because their inheritance flags differ
     */
    @Override
    public Set<String> copyLandscapeItemsConfiguration(TransportConfigurationData genericSourceTransportConfigurationData, Set<String> landscapeItemIds, String sourceLandscapeItemId) {
        // Rejects data of another type before anything is changed; the cast below depends on this
        // check.
        if (!genericSourceTransportConfigurationData.getType().equals(getType())) {
            throw new IllegalArgumentException(String.format("Wrong type of argument: %s, expected: %s", genericSourceTransportConfigurationData.getType(), getType()));
        }
        Set<String> skippedParametersWithDifferentInheritanceFlag = new HashSet<>();

        // With no target items nothing is copied, not even the source item's own value, and no
        // parameter is reported as skipped.
        if (CollectionUtils.isEmpty(landscapeItemIds)) {
            return skippedParametersWithDifferentInheritanceFlag;
        }

        CpiIflowTransportConfigurationData sourceTransportConfigurationData =
            (CpiIflowTransportConfigurationData) genericSourceTransportConfigurationData;

        Map<String, TransportConfigurationParameterData> sourceObjectExternalConfigurationParametersMap =
            TransportConfigurationParameterData.buildMapFromList(sourceTransportConfigurationData.getExternalConfigurationParameters());


        // Walks this object's parameters: source parameters without a counterpart here are
        // ignored, and parameters here that are missing from the source stay unchanged.
        for (TransportConfigurationParameterData externalConfigurationParameter : externalConfigurationParameters) {
            if (!sourceObjectExternalConfigurationParametersMap.containsKey(externalConfigurationParameter.getTransportConfigurationParameterMetadata().getParameterKey())) {
                continue;
            }
            TransportConfigurationParameterData sourceExternalConfigurationParameter =
                sourceObjectExternalConfigurationParametersMap.get(externalConfigurationParameter.getTransportConfigurationParameterMetadata().getParameterKey());

            // parameters whose inheritance flags differ are not copied, their names are returned to the caller
            if (externalConfigurationParameter.getTransportConfigurationParameterMetadata().isInheritFromSource() ^
                sourceExternalConfigurationParameter.getTransportConfigurationParameterMetadata().isInheritFromSource()) {
                // The XOR is true only when exactly one flag is set (true^false), so two set flags
                // or two clear flags both proceed to copying; the report uses getParameterName
                // even though matching uses getParameterKey.
                skippedParametersWithDifferentInheritanceFlag.add(externalConfigurationParameter.getTransportConfigurationParameterMetadata().getParameterName());
                continue;
            }

            // The source item's own value is copied without the presence checks applied below, so
            // a source map lacking that id stores whatever its get returns for an absent key, null
            // for standard maps.
            externalConfigurationParameter.getLandscapeItemIdToValue().put(
                sourceLandscapeItemId,
                sourceExternalConfigurationParameter.getLandscapeItemIdToValue().get(sourceLandscapeItemId)
            );

            // Each target id must already exist in both value maps; a failing id throws partway
            // through, leaving earlier parameters and ids already overwritten.
            for (String landscapeItemId : landscapeItemIds) {
                if (!externalConfigurationParameter.getLandscapeItemIdToValue().containsKey(landscapeItemId)) {
                    throw new ApplicationModelException(String.format("Couldn't copy landscape item configuration: landscape item id %s wasn't found in the target transport configuration. Available items: %s",
                        landscapeItemId, externalConfigurationParameter.getLandscapeItemIdToValue().keySet()));
                }
                if (!sourceExternalConfigurationParameter.getLandscapeItemIdToValue().containsKey(landscapeItemId)) {
                    throw new ApplicationModelException(String.format("Couldn't copy landscape item configuration: landscape item id %s wasn't found in the source transport configuration. Available items: %s",
                        landscapeItemId, sourceExternalConfigurationParameter.getLandscapeItemIdToValue().keySet()));
                }
                externalConfigurationParameter.getLandscapeItemIdToValue().put(
                    landscapeItemId,
                    sourceExternalConfigurationParameter.getLandscapeItemIdToValue().get(landscapeItemId)
                );
            }
        }
        return skippedParametersWithDifferentInheritanceFlag;
    }
}
