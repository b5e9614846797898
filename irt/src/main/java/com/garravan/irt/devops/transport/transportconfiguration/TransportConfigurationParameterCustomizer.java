package com.garravan.irt.devops.transport.transportconfiguration;

import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.transport.TransportConfigurationParameterData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.RequiredArgsConstructor;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.RegExUtils;

/**
 * Copies values of parameters marked inherit-from-source from the first landscape item to the
 * others, swapping system-specific substrings defined by the landscape's replacement strategy.
 */
@RequiredArgsConstructor
public class TransportConfigurationParameterCustomizer {

    private final Landscape landscape;

    /**
     * The input list is copied before filtering so the caller's list keeps its size; the parameter
     * objects themselves are shared and their value maps are changed in place.
     */
    public void apply(List<TransportConfigurationParameterData> inputParameters) {
        List<TransportConfigurationParameterData> parameterDataInheritedFromSourceList = new ArrayList<>(inputParameters);
        CollectionUtils.filter(parameterDataInheritedFromSourceList,
            parameterData -> parameterData.getTransportConfigurationParameterMetadata().isInheritFromSource());
        applyReplacementParametersToTransportConfigurationParameters(
            landscape.getLandscapeItems(),
            landscape.getDeserializedAdditionalData().getReplacementStrategyParameters(),
            parameterDataInheritedFromSourceList
        );
    }

    private void applyReplacementParametersToTransportConfigurationParameters(
        List<LandscapeItem> landscapeItems,
        List<Map<String, String>> replacementParameters,
        List<TransportConfigurationParameterData> transportConfigurationParameterDataList
    ) {
        // The first landscape item is always treated as the source system; the replacement maps
        // are keyed by system description, not by item id.
        LandscapeItem sourceLandscapeItem = landscapeItems.get(0);
        for (Map<String, String> replacementParameter : replacementParameters) {
            // This value is null when a replacement map has no entry for the source system, and
            // such a map is skipped by the check further down.
            String replaceableSubstring = replacementParameter.get(sourceLandscapeItem.getSystemDescription());
            applyReplacementParameterToTransportConfigurationParameters(landscapeItems, replaceableSubstring,
                replacementParameter, transportConfigurationParameterDataList);
        }
    }

    private void applyReplacementParameterToTransportConfigurationParameters(
        List<LandscapeItem> landscapeItems,
        String replaceableSubstring,
        Map<String, String> replacementParameter,
        List<TransportConfigurationParameterData> transportConfigurationParameterDataList
    ) {
        for (TransportConfigurationParameterData transportConfigurationParameterData : transportConfigurationParameterDataList) {
            applyReplacementParameterToTransportConfigurationParameter(landscapeItems, replaceableSubstring, replacementParameter, transportConfigurationParameterData);
        }
    }

    private void applyReplacementParameterToTransportConfigurationParameter(
        List<LandscapeItem> landscapeItems,
        String replaceableSubstring,
        Map<String, String> replacementParameter,
        TransportConfigurationParameterData transportConfigurationParameterData
    ) {
        String sourceLandscapeItemId = landscapeItems.get(0).getId();
        String sourceValue = transportConfigurationParameterData.getLandscapeItemIdToValue().get(sourceLandscapeItemId);
        // Only the target values are rewritten, and only when the source value holds the
        // substring; the target values, already copied from the source value, are what gets
        // edited.
        if (sourceValue != null && replaceableSubstring != null && sourceValue.contains(replaceableSubstring)) {
            for (int ind = 1; ind < landscapeItems.size(); ind++) {
                LandscapeItem targetLandscapeItem = landscapeItems.get(ind);
                // A target system missing from the map gets an empty replacement, removing the
                // substring. The replacement is quoted so the regex replacement treats it
                // literally.
                String replacementToSubstring = Matcher.quoteReplacement(replacementParameter.getOrDefault(targetLandscapeItem.getSystemDescription(), ""));
                String parameterValue = transportConfigurationParameterData.getLandscapeItemIdToValue().get(targetLandscapeItem.getId());
                // The substring is quoted so regex metacharacters in it match literally.
                String regex = Pattern.quote(replaceableSubstring);
                transportConfigurationParameterData.getLandscapeItemIdToValue().put(targetLandscapeItem.getId(),
                    RegExUtils.replaceAll(parameterValue, regex, replacementToSubstring));
            }
        }
    }

}
