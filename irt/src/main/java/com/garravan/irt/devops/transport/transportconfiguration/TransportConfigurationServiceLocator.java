/*
 * Every instance method resolves one service through getService and hands it the remaining
 * arguments unchanged, returning the service's result as is. Only the save and create methods take
 * the kind from the data's getType() instead of from a separate parameter. The lookup runs again
 * on each call, with no cache: it streams the services in their Spring order and takes the first
 * whose related object types include the tracked object type of the kind. A kind that no service
 * claims ends the call with an IllegalArgumentException before anything is delegated. The static
 * method only converts a tracked object type into a kind and needs no service.
 */
package com.garravan.irt.devops.transport.transportconfiguration;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.enumeration.TransportConfigurationDataType;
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

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Service;

/**
 * Finds the transport configuration service of a kind of transport configuration data (the service
 * whose related object types contain the data's tracked object type) and passes each call on to
 * it. The services are looked up on first use, since several of them depend on services that use
 * this locator.
 */
@Slf4j
@Service
public class TransportConfigurationServiceLocator {

    /**
     * Each call to orderedStream yields the service beans sorted by Spring's order annotations and
     * interface, which makes the first match in getService depend on that order.
     */
    private final ObjectProvider<TransportConfigurationService> transportConfigurationServices;

    /**
     * Only the provider is injected and no service bean is resolved here, so a service that itself
     * needs this locator can still be built.
     */
    public TransportConfigurationServiceLocator(ObjectProvider<TransportConfigurationService> transportConfigurationServices) {
        this.transportConfigurationServices = transportConfigurationServices;
    }

    /**
     * Null for an object type that has no transport configuration.
     */
    public static TransportConfigurationDataType getTransportConfigurationDataTypeByTrackedObjectType(TrackedObjectType trackedObjectType) {
        // A plain mapping between the two enumerations with no service involved, hence static.
        return TransportConfigurationDataType.fromTrackedObjectType(trackedObjectType);
    }

    /**
     * The given kind selects the service, and every other argument is forwarded in the same order.
     */
    public CurrentTransportConfiguration getCurrentTransportConfiguration(
        TransportConfigurationDataType transportConfigurationDataType,
        String landscapeId,
        String trackedObjectId,
        List<String> landscapeItemIdsProjection,
        String organizationId,
        boolean batchMode
    ) {
        return getService(transportConfigurationDataType)
            .getCurrentTransportConfiguration(landscapeId, trackedObjectId, landscapeItemIdsProjection, organizationId, batchMode);
    }

    /**
     * addLinksToValidationErrors is forwarded unchanged, and the chosen service decides what it
     * means.
     */
    public CurrentTransportConfiguration getCurrentTransportConfigurationAndCheckValidationErrors(
        TransportConfigurationDataType transportConfigurationDataType,
        String landscapeId,
        String trackedObjectId,
        List<String> landscapeItemIdsProjection,
        boolean addLinksToValidationErrors,
        String organizationId,
        boolean batchMode
    ) {
        return getService(transportConfigurationDataType).getCurrentTransportConfigurationAndCheckValidationErrors(
            landscapeId, trackedObjectId, landscapeItemIdsProjection, addLinksToValidationErrors, organizationId, batchMode
        );
    }

    /**
     * The service is the one of the data's own kind.
     */
    public void saveTransportConfiguration(
        String landscapeId,
        String trackedObjectId,
        TransportConfigurationData transportConfigurationData,
        Set<String> landscapeItemIdsToUpdate,
        boolean encryptPasswords,
        boolean reloadBeforeSaving,
        String organizationId,
        String currentUserName
    ) {
        // The kind comes from getType() on the data, so a null data fails with
        // NullPointerException before any service is looked up; the data itself is passed on as
        // is.
        getService(transportConfigurationData.getType()).saveTransportConfiguration(
            landscapeId, trackedObjectId, transportConfigurationData, landscapeItemIdsToUpdate,
            encryptPasswords, reloadBeforeSaving, organizationId, currentUserName
        );
    }

    /**
     * The service is the one of the data's own kind.
     */
    public void createTransportConfigurationTrackedObjectIfNecessary(
        String organizationId,
        String currentUserName,
        Landscape landscape,
        TrackedObject trackedObject,
        TransportConfigurationData transportConfigurationData
    ) {
        // Same lookup as the save method, taken from the data's own type.
        getService(transportConfigurationData.getType()).createTransportConfigurationTrackedObjectIfNecessary(
            organizationId, currentUserName, landscape, trackedObject, transportConfigurationData
        );
    }

    public String determineTargetTrackedObjectName(
        TransportConfigurationDataType transportConfigurationDataType,
        String sourceSystemId,
        String targetSystemId,
        String sourceTrackedObjectName,
        TrackedObjectType objectType,
        String organizationId,
        boolean batchMode
    ) {
        // The kind only selects the service; objectType is forwarded as a separate argument.
        return getService(transportConfigurationDataType).determineTargetTrackedObjectName(
            sourceSystemId, targetSystemId, sourceTrackedObjectName, objectType, organizationId, batchMode
        );
    }

    public Map<String, TransportConfigurationObjectMetadata> getLandscapeItemToTransportConfigurationObjectMetadataMap(
        TransportConfigurationDataType transportConfigurationDataType,
        Landscape landscape,
        TrackedObject sourceTrackedObject,
        TransportConfiguration existentTransportConfiguration,
        List<String> landscapeItemIdsProjection,
        boolean batchMode
    ) {
        // The map is returned exactly as the service built it, without copying.
        return getService(transportConfigurationDataType).getLandscapeItemToTransportConfigurationObjectMetadataMap(
            landscape, sourceTrackedObject, existentTransportConfiguration, landscapeItemIdsProjection, batchMode
        );
    }

    public Object getObjectWhichContainsParameters(
        TransportConfigurationDataType transportConfigurationDataType,
        TrackedObject trackedObject,
        boolean batchMode
    ) {
        // The type of the returned object depends on the chosen service, hence Object.
        return getService(transportConfigurationDataType).getObjectWhichContainsParameters(trackedObject, batchMode);
    }

    /**
     * The object comes back as the type the caller expects (the model of the data's object type).
     */
    @SuppressWarnings("unchecked")
    public <T> T getObjectWhichContainsParametersFromAgentSystem(
        TransportConfigurationDataType transportConfigurationDataType,
        String objectName,
        Agent agent,
        boolean batchMode
    ) {
        // Because of erasure the cast checks nothing here: a wrong expected type fails with
        // ClassCastException where the caller assigns the result.
        return (T) getService(transportConfigurationDataType).getObjectWhichContainsParametersFromAgentSystem(objectName, agent, batchMode);
    }

    public List<TransportConfigurationParameterMetadataAndValue> fetchActualTransportConfigurationParameters(
        TransportConfigurationDataType transportConfigurationDataType,
        Object objectWhichContainsParameters,
        Function<TransportConfigurationParameterMetadataCreatorInputData, TransportConfigurationParameterMetadata> parameterMetadataCreator
    ) {
        // The same kind resolves the same service as getObjectWhichContainsParameters, so an
        // object obtained there for this kind reaches the service that produced it.
        return getService(transportConfigurationDataType).fetchActualTransportConfigurationParameters(objectWhichContainsParameters, parameterMetadataCreator);
    }

    public Function<TransportConfigurationParameterMetadataCreatorInputData, TransportConfigurationParameterMetadata> getParameterMetadataCreator(
        TransportConfigurationDataType transportConfigurationDataType,
        TrackedObject sourceTrackedObject,
        boolean batchMode
    ) {
        // The returned creator has the type that fetchActualTransportConfigurationParameters
        // accepts, so for one kind the two calls can be chained.
        return getService(transportConfigurationDataType).getParameterMetadataCreator(sourceTrackedObject, batchMode);
    }

    /**
     * @throws IllegalArgumentException when no service handles the kind of data
     */
    private TransportConfigurationService getService(TransportConfigurationDataType transportConfigurationDataType) {
        // Services declare the tracked object types they cover, so the kind is converted to its
        // tracked object type before matching.
        TrackedObjectType trackedObjectType = TransportConfigurationDataType.toTrackedObjectType(transportConfigurationDataType);
        // The first match wins: if services A and B both list the converted type, the one earlier
        // in Spring order is used for every call; if no service lists it, the exception names the
        // kind.
        return transportConfigurationServices.orderedStream()
            .filter(transportConfigurationService -> transportConfigurationService.relatedObjectTypes().contains(trackedObjectType))
            .findFirst()
            .orElseThrow(() -> new IllegalArgumentException(
                String.format("There is no transport configuration service for %s", transportConfigurationDataType)
            ));
    }
}
