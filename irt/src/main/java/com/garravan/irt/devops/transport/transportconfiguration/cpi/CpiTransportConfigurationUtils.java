/*
 * Static helpers for CPI transport configuration. The name helpers map an object's technical and
 * displayed names onto a target landscape item using the landscape's common object name mapping
 * rules, and keep the names unchanged for the landscape's source item. getNamesOfVirtualObjects
 * picks out tracked object names that match the naming pattern built from the system description
 * of a virtual landscape item. getCpiExternalConfigurations gathers one target item's external
 * configuration values. The class keeps no state, so its methods can be called in any order.
 */
package com.garravan.irt.devops.transport.transportconfiguration.cpi;

import com.garravan.integration.cpi.entity.runtime_artifacts.CpiExternalConfiguration;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.ctt.TechnicalNameAndDisplayedName;
import com.garravan.irt.common.model.devops.parametermappingrules.ParameterMappingRules;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.transport.CpiIflowTransportConfigurationData;
import com.garravan.irt.common.model.transport.CpiIflowTransportConfigurationParameterMetadata;
import com.garravan.irt.common.model.transport.TransportConfigurationParameterData;
import com.garravan.irt.devops.transport.dto.CurrentTransportConfiguration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class CpiTransportConfigurationUtils {

    /**
     * A null landscapeItem skips the source-item check and goes straight to the mapping rules. A
     * non-null item needs the landscape to have a source landscape item. Binary landscapes map by
     * object type only. Other landscapes use the item-aware overload, passing null as its second
     * argument.
     */
    public static String createNewTechnicalName(String technicalName, LandscapeItem landscapeItem, TrackedObjectType objectType, Landscape landscape) {
        if (landscapeItem != null && landscapeItem.getId().equals(landscape.getSourceLandscapeItem().getId())) {
            return technicalName;
        }
        ParameterMappingRules parameterMappingRules = landscape.getDeserializedAdditionalData().getCommonObjectNameMappingRules();
        if (landscape.isBinary()) {
            return parameterMappingRules.getTargetTechnicalName(technicalName, objectType);
        }
        return parameterMappingRules.getTargetTechnicalName(technicalName, null, objectType, landscapeItem);
    }

    /**
     * Follows the same rules as createNewTechnicalName, but calls the displayed-name overloads of
     * the mapping rules, which take no extra null argument.
     */
    public static String createNewDisplayedName(String displayedName, LandscapeItem landscapeItem, TrackedObjectType objectType, Landscape landscape) {
        if (landscapeItem != null && landscapeItem.getId().equals(landscape.getSourceLandscapeItem().getId())) {
            return displayedName;
        }
        if (landscape.isBinary()) {
            return landscape.getDeserializedAdditionalData().getCommonObjectNameMappingRules().getTargetDisplayedName(displayedName, objectType);
        }
        return landscape.getDeserializedAdditionalData().getCommonObjectNameMappingRules().getTargetDisplayedName(displayedName, objectType, landscapeItem);
    }

    /**
     * Each of the two helpers applies the source-item check on its own, so the pair is always
     * either both unchanged or both mapped under the same landscape rules.
     */
    public static TechnicalNameAndDisplayedName getNewTechnicalNameAndNewDisplayedName(
        String technicalName,
        String displayedName,
        LandscapeItem landscapeItem,
        TrackedObjectType objectType,
        Landscape landscape
    ) {
        String newTechnicalName = createNewTechnicalName(technicalName, landscapeItem, objectType, landscape);
        String newDisplayedName = createNewDisplayedName(displayedName, landscapeItem, objectType, landscape);
        return new TechnicalNameAndDisplayedName(newTechnicalName, newDisplayedName);
    }

    /**
     * Only virtual landscape items are checked, and each one is tested against every tracked
     * object. The set drops a name that matches several items. Object types not listed in the
     * switch never add a name.
     */
    public static Set<String> getNamesOfVirtualObjects(List<LandscapeItem> landscapeItems, Collection<TrackedObject> trackedObjects) {
        Set<String> namesOfVirtualObjects = new HashSet<>();
        for (LandscapeItem landscapeItem : landscapeItems) {
            if (!landscapeItem.isVirtual()) {
                continue;
            }
            for (TrackedObject trackedObject : trackedObjects) {
                switch (trackedObject.getObjectType()) {
                    case PACKAGE:
                        // Packages match on a prefix. For example, system description "DEV"
                        // matches any package name that starts with "ZDEV", such as "ZDEVOrders".
                        if (
                            trackedObject.getName().startsWith(String.format("Z%s", landscapeItem.getSystemDescription()))
                        ) {
                            namesOfVirtualObjects.add(
                                trackedObject.getName()
                            );
                        }
                        break;
                    case MAPPING:
                    case SCRIPT:
                    case ARCHIVE:
                    case SCHEMA:
                    case CPI_FUNC_LIB:
                        // Only the part before the first "|" is tested, but the full name is
                        // added. For example, "OrderMap_DEV|urn:x" gives "OrderMap_DEV", which
                        // ends with "_DEV".
                        String resourceName = StringUtils.split(trackedObject.getName(), "|")[0];
                        if (
                            resourceName.endsWith(String.format("_%s", landscapeItem.getSystemDescription()))
                        ) {
                            namesOfVirtualObjects.add(
                                trackedObject.getName()
                            );
                        }
                        break;
                    case CPI_IFLOW:
                    case VALUE_MAPPING:
                    case SCRIPT_COLLECTION:
                    case CPI_MESSAGE_MAPPING:
                    case CPI_FUNCTION_LIBRARIES:
                        // Here the whole name must end with the suffix. For example, "Orders_DEV"
                        // matches system description "DEV".
                        if (
                            trackedObject.getName().endsWith(String.format("_%s", landscapeItem.getSystemDescription()))
                        ) {
                            namesOfVirtualObjects.add(
                                trackedObject.getName()
                            );
                        }
                        break;
                    case CPI_IFLOW_CONFIGURATION:
                        // Configuration objects carry a fixed trailing phrase. For example,
                        // "Orders_DEV iflow configuration" matches system description "DEV".
                        if (
                            trackedObject.getName().endsWith(String.format("_%s iflow configuration", landscapeItem.getSystemDescription()))
                        ) {
                            namesOfVirtualObjects.add(
                                trackedObject.getName()
                            );
                        }
                        break;
                }
            }
        }
        return namesOfVirtualObjects;
    }

    /**
     * The current configuration data must be CPI iflow data, or the cast throws. Each external
     * parameter row gives a value keyed by the target item's id. Rows with no value for that item
     * are skipped, and the output keeps the row order.
     */
    public static List<CpiExternalConfiguration> getCpiExternalConfigurations(
        LandscapeItem targetLandscapeItem,
        CurrentTransportConfiguration currentTransportConfiguration
    ) {
        List<CpiExternalConfiguration> cpiExternalConfigurations = new ArrayList<>();
        CpiIflowTransportConfigurationData cpiIflowTransportConfigurationData =
            (CpiIflowTransportConfigurationData) currentTransportConfiguration.getTransportConfigurationData();
        for (TransportConfigurationParameterData row : cpiIflowTransportConfigurationData.getExternalConfigurationParameters()) {
            CpiIflowTransportConfigurationParameterMetadata transportConfigurationParameterMetadata =
                (CpiIflowTransportConfigurationParameterMetadata) row.getTransportConfigurationParameterMetadata();
            Map<String, String> landscapeItemIdToValue = row.getLandscapeItemIdToValue();
            String value = landscapeItemIdToValue.get(targetLandscapeItem.getId());
            if (value != null) {
                cpiExternalConfigurations.add(
                    new CpiExternalConfiguration(
                        transportConfigurationParameterMetadata.getParameterName(),
                        value,
                        transportConfigurationParameterMetadata.getDataType()
                    )
                );
            }
        }
        return cpiExternalConfigurations;
    }

    /**
     * Builds the name directly from the system description instead of using mapping rules. With
     * "Orders" and "DEV", PACKAGE gives "ZDEVOrders" and CPI_IFLOW or VALUE_MAPPING gives
     * "Orders_DEV". Any other type throws ApplicationException.
     */
    @Deprecated
    public static String createNewTechnicalName(String sourceTechnicalName, TrackedObjectType objectType, String landscapeItemSystemDescription) {
        switch (objectType) {
            case PACKAGE:
                return String.format("Z%s%s", landscapeItemSystemDescription, sourceTechnicalName);
            case CPI_IFLOW:
            case VALUE_MAPPING:
                return String.format("%s_%s", sourceTechnicalName, landscapeItemSystemDescription);
            default:
                throw new ApplicationException("Unexpected object type: " + objectType);
        }
    }

}
