/*
 * Builds and reconciles transport configurations for business systems and business components on
 * the PRO platform, where each object name is made from a party parameter and a component
 * parameter per landscape item. getCurrentTransportConfiguration loads the landscape and tracked
 * object and hands the build to the base class. The apply and compare methods link related
 * objects: a component's own party and component values overwrite values worked out elsewhere, and
 * a named source party is handed to the party service. Validation errors pass back through lists
 * supplied by the caller.
 */
package com.garravan.irt.devops.transport.transportconfiguration.pi;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.ScenarioMappingServiceFacade;
import com.garravan.irt.common.facade.TrackedObjectsServiceFacade;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.transport.ProAbstractTransportConfigurationData;
import com.garravan.irt.common.model.transport.ProDirectoryObjectNameTransportConfigurationParameterMetadata;
import com.garravan.irt.common.model.transport.TransportConfigurationParameterData;
import com.garravan.irt.common.model.transport.TransportConfigurationParameterMetadata;
import com.garravan.irt.common.model.transport.TransportConfigurationParameterMetadataAndValue;
import com.garravan.irt.common.model.transport.TransportConfigurationValidationError;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectNameMappingDao;
import com.garravan.irt.dao.daowrapper.TransportConfigurationDao;
import com.garravan.irt.devops.landscape.LandscapeSearchService;
import com.garravan.irt.devops.transport.dto.CurrentTransportConfiguration;
import com.garravan.irt.devops.transport.dto.TransportConfigurationParameterMetadataCreatorInputData;
import com.garravan.irt.devops.transport.dto.UpdatedMappingInfo;
import com.google.common.collect.MapDifference;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

import static com.garravan.irt.common.model.transport.ProDirectoryObjectNameTransportConfigurationParameterMetadata.getParameterNameForComponentParameter;
import static com.garravan.irt.common.model.transport.ProDirectoryObjectNameTransportConfigurationParameterMetadata.getParameterNameForPartyParameter;

/**
 * Abstract base for the business system and business component services; subclasses inherit the
 * object-name format, the version check and the party and component reconciliation defined here.
 */
@Service
public abstract class ProBusinessSystemOrComponentAbstractTransportConfigurationService extends ProTransportConfigurationService {

    private static final Logger log = LoggerFactory.getLogger(ProBusinessSystemOrComponentAbstractTransportConfigurationService.class);

    /**
     * Used only by compareAndUpdateDirectoryObjectNameParameters, which hands it the indexed
     * parameter data once a party tracked object is found by name.
     */
    private final ProPartyTransportConfigurationService proPartyTransportConfigurationService;
    /**
     * Kept here as well as given to the superclass, because getCurrentTransportConfiguration loads
     * the source tracked object through it.
     */
    private final TrackedObjectsServiceFacade trackedObjectsServiceFacade;

    /**
     * All dependencies except the party service go to the superclass; parameter trimming is on
     * unless the property sets it false.
     */
    public ProBusinessSystemOrComponentAbstractTransportConfigurationService(
        TrackedObjectDao trackedObjectDao,
        BlobStoreEntryDao blobStoreEntryDao,
        TransportConfigurationDao transportConfigurationDao,
        TrackedObjectNameMappingDao trackedObjectNameMappingDao,
        AgentDao agentDao,
        LandscapeSearchService landscapeSearchService,
        @Qualifier("jsonObjectMapper") ObjectMapper jsonObjectMapper,
        @Value("${report.url}") String serverUrl,
        @Value("${irt.devops.trim-parameters-in-transport-configuration:true}") boolean trimParametersInTransportConfiguration,
        ScenarioMappingServiceFacade scenarioMappingServiceFacade,
        ProPartyTransportConfigurationService proPartyTransportConfigurationService,
        @Qualifier("trackedObjectsService") TrackedObjectsServiceFacade trackedObjectsServiceFacade
    ) {
        // The superclass takes the tracked-objects facade first, so its argument order differs
        // from this constructor's parameter order.
        super(
            trackedObjectsServiceFacade,
            trackedObjectDao,
            blobStoreEntryDao,
            transportConfigurationDao,
            trackedObjectNameMappingDao,
            agentDao,
            landscapeSearchService,
            jsonObjectMapper,
            serverUrl,
            trimParametersInTransportConfiguration,
            scenarioMappingServiceFacade
        );
        this.proPartyTransportConfigurationService = proPartyTransportConfigurationService;
        this.trackedObjectsServiceFacade = trackedObjectsServiceFacade;
    }

    /**
     * Joins the party value and the component value for one landscape item with a pipe: party "P1"
     * and component "C1" for the item's id give "P1|C1". Both parameter names must be keys of the
     * outer map or get returns null and the call throws NullPointerException; a missing inner
     * value is appended as the text "null".
     */
    @Override
    public String buildObjectNameByParameterNameToLandscapeItemToValueMap(
        Map<String, Map<String, String>> parameterNameToLandscapeItemIdToValue,
        LandscapeItem landscapeItem
    ) {
        StringBuilder nameBuilder = new StringBuilder();

        nameBuilder
            .append(
                parameterNameToLandscapeItemIdToValue
                    .get(getParameterNameForPartyParameter())
                    .get(landscapeItem.getId())
            ).append("|");
        nameBuilder
            .append(
                parameterNameToLandscapeItemIdToValue
                    .get(getParameterNameForComponentParameter())
                    .get(landscapeItem.getId())
            );

        return nameBuilder.toString();
    }

    /**
     * Resolves the landscape and tracked object within the organization, enforces the
     * latest-version rule, picks the object holding the parameters and the metadata creator for
     * this tracked object, then lets buildCurrentTransportConfiguration do the work.
     */
    @Override
    public CurrentTransportConfiguration getCurrentTransportConfiguration(
        String landscapeId,
        String trackedObjectId,
        List<String> landscapeItemIdsProjection,
        String organizationId,
        boolean batchMode
    ) {
        log.debug(
            "#getCurrentTransportConfiguration(String landscapeId, String trackedObjectId, List<String> landscapeItemIdsProjection, String organizationId, boolean batchMode): {}, {}, {}, {}, {}",
            landscapeId,
            trackedObjectId,
            landscapeItemIdsProjection,
            organizationId,
            batchMode
        );
        Landscape landscape = landscapeSearchService.getLandscapeByIdAndOrganizationId(landscapeId, organizationId, batchMode);
        TrackedObject sourceTrackedObject = trackedObjectsServiceFacade.getObjectByIdAndOrganizationId(trackedObjectId, organizationId, batchMode);

        // Older versions may be configured only on a PRO landscape without integrated transport
        // management; every other landscape needs the tracked object to have no next version, and
        // Assert.isNull throws IllegalArgumentException otherwise.
        if (!Platform.PRO.equals(landscape.getPlatform()) || landscape.isUseIntegratedTransportManagement()) {
            Assert.isNull(sourceTrackedObject.getNextVersionId(), "It is not possible to build Transport Configuration for not the latest version");
        }

        Object businessComponentOrSystem = getObjectWhichContainsParameters(sourceTrackedObject, false);
        Function<TransportConfigurationParameterMetadataCreatorInputData, TransportConfigurationParameterMetadata>
            transportConfigurationParameterMetadataCreator = getParameterMetadataCreator(sourceTrackedObject);
        return buildCurrentTransportConfiguration(
            landscape,
            sourceTrackedObject,
            businessComponentOrSystem,
            landscapeItemIdsProjection,
            transportConfigurationParameterMetadataCreator,
            batchMode
        );
    }

    /**
     * Computes the component's current configuration, takes its party and component parameters,
     * and writes their per-item values into the entries of the calculated-from-ICO map named by
     * parameterNameForParty and parameterNameForComponent. The caller sees this change through
     * those shared entry objects, and the component's validation errors are appended to the
     * caller's list.
     */
    public void applyBusinessSystemOrComponentTransportConfiguration(
        boolean useScenarioMapping,
        Landscape landscape,
        List<String> landscapeItemIdsProjection,
        TrackedObject componentTrackedObject,
        Map<String, TransportConfigurationParameterData> parameterNameToTransportConfigurationParameterDataCalculatedFromIcoMap,
        String parameterNameForParty,
        String parameterNameForComponent,
        List<TransportConfigurationValidationError> transportConfigurationValidationErrors,
        boolean batchMode
    ) {
        CurrentTransportConfiguration componentCurrentTransportConfiguration = getCurrentTransportConfiguration(
            landscape.getId(),
            componentTrackedObject.getId(),
            landscapeItemIdsProjection,
            landscape.getOrganizationId(),
            batchMode
        );
        // The data is cast to the PRO type; any other configuration data type throws
        // ClassCastException here.
        ProAbstractTransportConfigurationData proAbstractTransportConfigurationData =
            (ProAbstractTransportConfigurationData) componentCurrentTransportConfiguration.getTransportConfigurationData();
        Map<String, TransportConfigurationParameterData> parameterNameToTransportConfigurationParameterDataMap =
            ProAbstractTransportConfigurationData.buildObjectNameMappingParametersMap(
                proAbstractTransportConfigurationData.getObjectNameMappingParameters()
            );

        // The component's own parameters are looked up by the fixed party and component names,
        // while the calculated ones below use the names the caller passes in.
        TransportConfigurationParameterData partyTransportConfigurationParameterData =
            parameterNameToTransportConfigurationParameterDataMap.get(getParameterNameForPartyParameter());
        TransportConfigurationParameterData componentTransportConfigurationParameterData =
            parameterNameToTransportConfigurationParameterDataMap.get(getParameterNameForComponentParameter());

        TransportConfigurationParameterData partyTransportConfigurationParameterDataCalculatedByApplyingScenarioMapping =
            parameterNameToTransportConfigurationParameterDataCalculatedFromIcoMap.get(parameterNameForParty);

        TransportConfigurationParameterData componentTransportConfigurationParameterDataCalculatedByApplyingScenarioMapping =
            parameterNameToTransportConfigurationParameterDataCalculatedFromIcoMap.get(parameterNameForComponent);

        // The values calculated from the Scenario Mapping must match the component's own configuration,
        // otherwise the mapping is ambiguous and an exception is thrown
        if (useScenarioMapping && (
            !partyTransportConfigurationParameterData.getLandscapeItemIdToValue().equals(
                partyTransportConfigurationParameterDataCalculatedByApplyingScenarioMapping.getLandscapeItemIdToValue())
                ||
                !componentTransportConfigurationParameterData.getLandscapeItemIdToValue().equals(
                    componentTransportConfigurationParameterDataCalculatedByApplyingScenarioMapping.getLandscapeItemIdToValue())
        )) {
            // Maps.difference lists values that differ for a shared key: own {L1="A"} and
            // calculated {L1="B"} give entriesDiffering {L1=(A, B)}. Keys found on only one side
            // also make the maps unequal but do not appear in the message.
            MapDifference<String, String> partyDifference = Maps.difference(
                partyTransportConfigurationParameterData.getLandscapeItemIdToValue(),
                partyTransportConfigurationParameterDataCalculatedByApplyingScenarioMapping.getLandscapeItemIdToValue()
            );
            MapDifference<String, String> componentDifference = Maps.difference(
                componentTransportConfigurationParameterData.getLandscapeItemIdToValue(),
                componentTransportConfigurationParameterDataCalculatedByApplyingScenarioMapping.getLandscapeItemIdToValue()
            );
            if (!partyDifference.areEqual() || !componentDifference.areEqual()) {
                throw new ApplicationException(
                    String.format(
                        "Mapping is ambiguous. Please change configuration: %s, %s",
                        partyDifference.entriesDiffering(),
                        componentDifference.entriesDiffering()
                    )
                );
            }
        }
        // Runs whether or not scenario mapping is used: without it the component's own values
        // simply replace the calculated ones, and with it this step is reached only when both
        // sides are already equal.
        partyTransportConfigurationParameterDataCalculatedByApplyingScenarioMapping.setLandscapeItemIdToValue(
            partyTransportConfigurationParameterData.getLandscapeItemIdToValue()
        );
        componentTransportConfigurationParameterDataCalculatedByApplyingScenarioMapping.setLandscapeItemIdToValue(
            componentTransportConfigurationParameterData.getLandscapeItemIdToValue()
        );
        transportConfigurationValidationErrors.addAll(componentCurrentTransportConfiguration.getTransportConfigurationValidationErrors());
    }

    /**
     * Indexes the given parameter data by name and marks the party parameter as derived from a
     * related configuration. It then reads the source party ID, finds a PARTY tracked object with
     * that name in the landscape and lets the party service apply that party's configuration to
     * the indexed entries.
     */
    protected void compareAndUpdateDirectoryObjectNameParameters(
        boolean useScenarioMapping,
        Landscape landscape,
        List<String> landscapeItemIdsProjection,
        Map<String, TransportConfigurationParameterMetadataAndValue>
            parameterNameToTransportConfigurationParameterMetadataAndValueMap,
        List<TransportConfigurationParameterData> transportConfigurationParameterDataList,
        List<TransportConfigurationValidationError> transportConfigurationValidationErrors,
        boolean batchMode
    ) {

        Map<String, TransportConfigurationParameterData> parameterNameToTransportConfigurationParameterDataMap = new HashMap<>();

        for (TransportConfigurationParameterData transportConfigurationParameterData : transportConfigurationParameterDataList) {
            // Every entry must carry directory-object-name metadata; other metadata types throw
            // ClassCastException.
            ProDirectoryObjectNameTransportConfigurationParameterMetadata transportConfigurationParameterMetadata =
                (ProDirectoryObjectNameTransportConfigurationParameterMetadata) transportConfigurationParameterData.getTransportConfigurationParameterMetadata();

            // Only the party parameter is flagged; this happens before the blank-ID check, so the
            // flag is set even when the method returns early.
            if (transportConfigurationParameterMetadata.getParameterName().equals(getParameterNameForPartyParameter())) {
                transportConfigurationParameterMetadata.setCalculatedFromRelatedTransportConfiguration(true);
            }
            // If two entries share a parameter name, the later one replaces the earlier in the
            // index.
            parameterNameToTransportConfigurationParameterDataMap.put(
                transportConfigurationParameterMetadata.getParameterName(),
                transportConfigurationParameterData
            );
        }
        // The party parameter must be in the metadata-and-value map, or getValue throws
        // NullPointerException.
        TransportConfigurationParameterMetadataAndValue partyParameterMetadataAndValue =
            parameterNameToTransportConfigurationParameterMetadataAndValueMap.get(getParameterNameForPartyParameter());
        String sourcePartyID = partyParameterMetadataAndValue.getValue();
        // A null, empty or whitespace-only party ID means there is no related party, so nothing is
        // applied.
        if (StringUtils.isBlank(sourcePartyID)) {
            return;
        }
        TrackedObject partyTrackedObject =
            findRelatedTrackedObjectByNameAndTrackedObjectTypes(
                landscape,
                sourcePartyID,
                Collections.singletonList(TrackedObjectType.PARTY),
                batchMode
            );
        // When no party with that name exists, the parameter values stay as they are and no
        // validation error is added.
        if (partyTrackedObject != null) {
            proPartyTransportConfigurationService.applyPartyTransportConfiguration(
                useScenarioMapping,
                landscape,
                landscapeItemIdsProjection,
                parameterNameToTransportConfigurationParameterDataMap,
                partyTrackedObject,
                transportConfigurationValidationErrors,
                batchMode
            );
        }
    }

    /**
     * Systems and components share one mapping-update routine, so this override passes its
     * arguments to it unchanged.
     */
    @Override
    protected void updateDependentTrackedObjectNameMappings(
        String organizationId,
        LandscapeItem landscapeItem,
        List<UpdatedMappingInfo> updatedComponentsAndSystemsMappingInfoList,
        boolean batchMode
    ) {
        updateDependentTrackedObjectNameMappingsForSystemsAndComponents(
            organizationId,
            landscapeItem,
            updatedComponentsAndSystemsMappingInfoList,
            batchMode
        );
    }

}
