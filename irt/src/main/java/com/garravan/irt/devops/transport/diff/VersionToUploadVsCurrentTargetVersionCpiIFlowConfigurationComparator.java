/*
 * Compares the external configuration parameters of a CPI iflow as they would be set on the target
 * against the parameters currently on the target system. The new parameters come from the merged
 * stored or current transport configuration for the target landscape item. The existing parameters
 * are fetched from the target agent by the iflow's target-side id. Both lists are sorted by
 * parameter key and written with the same pretty-printing JSON writer. They are then diffed as
 * JSON, existing first. Jackson serialization errors are rethrown as ApplicationException.
 */
package com.garravan.irt.devops.transport.diff;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.garravan.diff.core.dto.DiffReport;
import com.garravan.diff.core.enumeration.FileType;
import com.garravan.integration.cpi.client.IntegrationContentClient;
import com.garravan.integration.cpi.entity.runtime_artifacts.CpiExternalConfiguration;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.TrackedObjectsComparisonServiceFacade;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TransportConfigurationDataType;
import com.garravan.irt.devops.transport.dto.CurrentTransportConfiguration;
import com.garravan.irt.devops.transport.dto.TransportEntitiesContext;
import com.garravan.irt.devops.transport.dto.request.CompareObjectsRequest;
import com.garravan.irt.devops.transport.transportconfiguration.TransportConfigurationSimpleService;
import com.garravan.irt.devops.transport.transportconfiguration.cpi.CpiTransportConfigurationUtils;

import java.util.Comparator;
import java.util.List;

import lombok.AllArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor
public class VersionToUploadVsCurrentTargetVersionCpiIFlowConfigurationComparator implements TransportItemComparator<DiffReport> {

    private static final Logger log = LoggerFactory.getLogger(VersionToUploadVsCurrentTargetVersionCpiIFlowConfigurationComparator.class);

    /**
     * Used only to obtain the pretty-printing writer, so that both sides are serialized with
     * identical formatting.
     */
    private final ObjectMapper jsonObjectMapper;
    private final IntegrationContentClient integrationContentClient;
    private final TransportConfigurationSimpleService transportConfigurationSimpleService;
    private final TrackedObjectsComparisonServiceFacade trackedObjectsComparisonServiceFacade;
    private final RequestContextCreationService requestContextCreationService;

    @Override
    public DiffReport compare(
        CompareObjectsRequest compareObjectsRequest,
        TransportEntitiesContext transportEntitiesContext,
        boolean batchMode
    ) {
        log.debug("#compare(...): {}, {}", compareObjectsRequest, batchMode);

        try {
            TrackedObject sourceTrackedObject = transportEntitiesContext.getSourceTrackedObject();
            Landscape landscape = transportEntitiesContext.getLandscape();

            // Only the technical name is needed here, because the configuration on the target
            // system is queried by iflow id alone.
            String newIflowId = CpiTransportConfigurationUtils.createNewTechnicalName(
                sourceTrackedObject.getName(),
                transportEntitiesContext.getTargetLandscapeItem(),
                sourceTrackedObject.getObjectType(),
                landscape
            );

            // Sharing one writer for both lists means any textual difference comes from the data,
            // not from formatting.
            ObjectWriter objectWriter = jsonObjectMapper.writerWithDefaultPrettyPrinter();
            // Merges stored and current configuration for the source object, the source and target
            // landscape items and the source transport item, scoped to the landscape's
            // organization id and the iflow configuration data type.
            CurrentTransportConfiguration currentTransportConfiguration = transportConfigurationSimpleService.getMergedStoredOrCurrentTransportConfiguration(
                transportEntitiesContext.getSourceTrackedObject(),
                transportEntitiesContext.getSourceLandscapeItem(),
                transportEntitiesContext.getTargetLandscapeItem(),
                transportEntitiesContext.getSourceTransportItem(),
                TransportConfigurationDataType.CPI_IFLOW_TRANSPORT_CONFIGURATION_DATA,
                true,
                landscape.getOrganizationId()
            );

            // Turns the merged configuration into the parameter list that applies to the target
            // landscape item.
            List<CpiExternalConfiguration> cpiExternalConfigurations = CpiTransportConfigurationUtils.getCpiExternalConfigurations(
                transportEntitiesContext.getTargetLandscapeItem(),
                currentTransportConfiguration
            );

            // Sorting in place requires a mutable list with non-null parameter keys. It makes
            // order irrelevant: keys [b, a] and [a, b] serialize to the same JSON.
            cpiExternalConfigurations.sort(Comparator.comparing(CpiExternalConfiguration::getParameterKey));
            byte[] newVersion = objectWriter.writeValueAsBytes(cpiExternalConfigurations);

            // The request context is built from the target agent, so these parameters reflect the
            // live target system rather than any stored copy.
            List<CpiExternalConfiguration> existingCpiExternalConfigurations = integrationContentClient.getCpiExternalConfigurations(
                requestContextCreationService.createRequestContext(transportEntitiesContext.getTargetAgent()),
                newIflowId
            );

            // The same key ordering as the new list is applied, so the two JSON documents line up
            // entry by entry.
            existingCpiExternalConfigurations.sort(Comparator.comparing(CpiExternalConfiguration::getParameterKey));
            byte[] existingVersion = objectWriter.writeValueAsBytes(existingCpiExternalConfigurations);

            // Existing version first, new version second, both compared as JSON.
            return trackedObjectsComparisonServiceFacade.compareAndBuildReport(
                existingVersion,
                newVersion,
                FileType.JSON
            );
        } catch (JsonProcessingException ex) {
            // writeValueAsBytes can fail with a checked JsonProcessingException; it is wrapped
            // with its cause so callers only deal with ApplicationException.
            throw new ApplicationException("Error occurred during comparison of iflow configuration: the version to upload vs current target version", ex);
        }
    }
}
