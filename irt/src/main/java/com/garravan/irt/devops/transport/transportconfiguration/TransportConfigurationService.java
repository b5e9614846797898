/*
 * Declares what a transport configuration implementation offers for tracked objects. It reads the
 * current configuration for a landscape's items and extracts parameters from a configuration
 * object through a caller-supplied metadata creator. It also saves configurations, creates target
 * tracked objects and names them. Its one default method, the two-argument
 * getParameterMetadataCreator, ignores batchMode and delegates to the one-argument form.
 */
package com.garravan.irt.devops.transport.transportconfiguration;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.transport.TransportConfiguration;
import com.garravan.irt.common.model.transport.TransportConfigurationData;
import com.garravan.irt.common.model.transport.TransportConfigurationParameterMetadata;
import com.garravan.irt.common.model.transport.TransportConfigurationParameterMetadataAndValue;
import com.garravan.irt.devops.transport.dto.CurrentTransportConfiguration;
import com.garravan.irt.devops.transport.dto.TransportConfigurationObjectMetadata;
import com.garravan.irt.devops.transport.dto.TransportConfigurationParameterMetadataCreatorInputData;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

public interface TransportConfigurationService {

    List<TrackedObjectType> relatedObjectTypes();

    CurrentTransportConfiguration getCurrentTransportConfiguration(
        String organizationId,
        String landscapeId,
        List<String> landscapeItemIds,
        String versionIdentifier,
        boolean isDraft
    );

    CurrentTransportConfiguration getCurrentTransportConfigurationAndCheckValidationErrors(
        String organizationId,
        String landscapeId,
        List<String> landscapeItemIds,
        boolean isDraft,
        String pageIdentifier,
        boolean checkValidationErrors
    );

    /**
     * The creator function builds parameter metadata from its input data; the returned list pairs
     * parameter metadata with values.
     */
    List<TransportConfigurationParameterMetadataAndValue> fetchActualTransportConfigurationParameters(
        Object configurationObject,
        Function<TransportConfigurationParameterMetadataCreatorInputData, TransportConfigurationParameterMetadata> parameterMetadataCreator
    );

    /**
     * There are two ways to get the object that holds the parameters: from a tracked object, or by
     * object id through an agent.
     */
    Object getObjectWhichContainsParameters(TrackedObject trackedObject, boolean isDraft);

    Object getObjectWhichContainsParametersFromAgentSystem(String objectId, Agent agent, boolean isDraft);

    /**
     * Takes the landscape item ids as a set, unlike the list used by the read methods, plus a flag
     * for whether replacement parameters are applied.
     */
    void saveTransportConfiguration(
        String organizationId,
        String trackedObjectId,
        TransportConfigurationData transportConfigurationData,
        Set<String> landscapeItemIds,
        boolean isDraft,
        boolean applyReplacementParameters,
        String username,
        String pageIdentifier
    );

    void createTransportConfigurationTrackedObjectIfNecessary(
        String organizationId,
        String sourceLandscapeId,
        Landscape landscape,
        TrackedObject sourceTrackedObject,
        TransportConfigurationData transportConfigurationData
    );

    String determineTargetTrackedObjectName(
        String sourceLandscapeId,
        String targetLandscapeId,
        String sourceTrackedObjectName,
        TrackedObjectType trackedObjectType,
        String versionIdentifier,
        boolean isDraft
    );

    Map<String, TransportConfigurationObjectMetadata> getLandscapeItemToTransportConfigurationObjectMetadataMap(
        Landscape landscape,
        TrackedObject trackedObject,
        TransportConfiguration transportConfiguration,
        List<String> landscapeItemIds,
        boolean isDraft
    );

    Function<TransportConfigurationParameterMetadataCreatorInputData, TransportConfigurationParameterMetadata> getParameterMetadataCreator(TrackedObject trackedObject);

    /**
     * Implementations that do not override this overload get the same creator whether or not
     * batchMode is set.
     */
    default Function<TransportConfigurationParameterMetadataCreatorInputData, TransportConfigurationParameterMetadata> getParameterMetadataCreator(
        TrackedObject sourceObject,
        boolean batchMode
    ) {
        return getParameterMetadataCreator(sourceObject);
    }

}
