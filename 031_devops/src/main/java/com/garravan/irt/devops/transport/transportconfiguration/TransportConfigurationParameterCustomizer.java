/*
 * Rewrites, in place, the per-system values of transport configuration parameters that are marked
 * to inherit from the source, swapping a source-system substring for each target system's
 * counterpart. The landscape's first item is the source and every later item is a target, and each
 * replacement map is keyed by system description. apply filters the parameters. Then, for each
 * replacement map and each parameter, it edits the target entries of that parameter's
 * item-id-to-value map. Maps are applied in list order, so later maps see the edits made by
 * earlier ones.
 */
package com.garravan.irt.devops.transport.transportconfiguration;

import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.transport.TransportConfigurationParameterData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.RegExUtils;

@RequiredArgsConstructor
public class TransportConfigurationParameterCustomizer {

    private final Landscape landscape;

    public void apply(List<TransportConfigurationParameterData> inputParameters) {
        // Copied because CollectionUtils.filter removes non-matching elements from the list it is
        // given. The caller's list keeps every element, while the parameter objects are shared, so
        // the value edits still reach the caller.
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
        // Index 0 is the source; an empty item list throws IndexOutOfBoundsException.
        LandscapeItem sourceLandscapeItem = landscapeItems.get(0);
        for (Map<String, String> replacementParameter : replacementParameters) {
            // Each map must hold the source system's description as a key; a null substring makes
            // the contains check in the per-parameter step throw NullPointerException.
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
        // Targets change only when the source value holds the substring. Example: source value
        // dev-host:8080/api, substring dev-host and target entry qas-host turn a target value
        // dev-host:8080/api into qas-host:8080/api. The target's own stored value is edited, not a
        // copy of the source value.
        if (sourceValue.contains(replaceableSubstring)) {
            // Starts at 1 to skip the source item.
            for (int ind = 1; ind < landscapeItems.size(); ind++) {
                LandscapeItem targetLandscapeItem = landscapeItems.get(ind);
                // Backslashes are doubled because replaceAll treats a backslash in the replacement
                // as an escape. A target whose description is absent from the map gets an empty
                // replacement, so the matched substring is deleted.
                String replacementToSubstring = replacementParameter.getOrDefault(targetLandscapeItem.getSystemDescription(), "").replace("\\", "\\\\");
                String parameterValue = transportConfigurationParameterData.getLandscapeItemIdToValue().get(targetLandscapeItem.getId());
                // The substring is used as a regular expression with only its backslashes doubled,
                // so each matches a literal backslash; other characters keep their regex meaning.
                String regex = replaceableSubstring.replace("\\", "\\\\");
                transportConfigurationParameterData.getLandscapeItemIdToValue().put(targetLandscapeItem.getId(),
                    RegExUtils.replaceAll(parameterValue, regex, replacementToSubstring));
            }
        }
    }

}
