/*
 * Converts a public v1 synchronization request into a new CttSynchronizationRequest, field by
 * field under matching names. The two ids and all thirteen boolean flags are passed across
 * unchanged. Each of the three enum lists is either copied into a fresh ArrayList or left null.
 * Callers reach the one method through the INSTANCE constant of the interface.
 */
package com.garravan.irt.rest.publicapi.v1.dto.trackedobject;

import com.garravan.irt.common.dto.synchronization.CttSynchronizationRequest;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds no fields, so the single INSTANCE from the interface can serve every call.
 */
public class TrackedObjectsSynchronizationRequestStructMapperV1Impl implements TrackedObjectsSynchronizationRequestStructMapperV1 {

    @Override
    public CttSynchronizationRequest trackedObjectsSynchronizationRequestV1ToCttSynchronizationRequest(TrackedObjectsSynchronizationRequestV1 trackedObjectsSynchronizationRequestV1) {
        // A null request maps to null rather than to an empty request, so callers must handle a
        // null result.
        if ( trackedObjectsSynchronizationRequestV1 == null ) {
            return null;
        }

        CttSynchronizationRequest cttSynchronizationRequest = new CttSynchronizationRequest();

        cttSynchronizationRequest.setSynchronizationId( trackedObjectsSynchronizationRequestV1.getSynchronizationId() );
        cttSynchronizationRequest.setAgentId( trackedObjectsSynchronizationRequestV1.getAgentId() );
        // Lists are copied, not shared: adding to or removing from the request's registryTypes
        // later does not change the result, though both lists hold the same enum constants.
        List<RegistryType> list = trackedObjectsSynchronizationRequestV1.getRegistryTypes();
        if ( list != null ) {
            cttSynchronizationRequest.setRegistryTypes( new ArrayList<RegistryType>( list ) );
        }
        else {
            // A missing list stays null instead of becoming empty. For example, a request without
            // registryTypes gives a result whose registryTypes is null, so code reading it must
            // check for null.
            cttSynchronizationRequest.setRegistryTypes( null );
        }
        List<TrackedObjectType> list1 = trackedObjectsSynchronizationRequestV1.getTrackedObjectTypes();
        if ( list1 != null ) {
            cttSynchronizationRequest.setTrackedObjectTypes( new ArrayList<TrackedObjectType>( list1 ) );
        }
        else {
            cttSynchronizationRequest.setTrackedObjectTypes( null );
        }
        // The booleans copy one to one. synchronizeUsedSapRepositoryObjects arrives true unless
        // the caller set it false, because of its default in the request class; every other flag
        // defaults to false.
        cttSynchronizationRequest.setRebuildLinksForcefully( trackedObjectsSynchronizationRequestV1.isRebuildLinksForcefully() );
        cttSynchronizationRequest.setCheckMetadataOfAllExistentObjects( trackedObjectsSynchronizationRequestV1.isCheckMetadataOfAllExistentObjects() );
        cttSynchronizationRequest.setForciblyProcessPayloadDependentInitializationsForNotUpdatedObjects( trackedObjectsSynchronizationRequestV1.isForciblyProcessPayloadDependentInitializationsForNotUpdatedObjects() );
        cttSynchronizationRequest.setForciblyProcessChildObjectsForNotUpdatedCompoundEsrObjects( trackedObjectsSynchronizationRequestV1.isForciblyProcessChildObjectsForNotUpdatedCompoundEsrObjects() );
        cttSynchronizationRequest.setSkipSynchronizationOfProTransport( trackedObjectsSynchronizationRequestV1.isSkipSynchronizationOfProTransport() );
        cttSynchronizationRequest.setSkipSynchronizationOfDataTypes( trackedObjectsSynchronizationRequestV1.isSkipSynchronizationOfDataTypes() );
        cttSynchronizationRequest.setInitializeGitRepository( trackedObjectsSynchronizationRequestV1.isInitializeGitRepository() );
        cttSynchronizationRequest.setSynchronizeUsedSapRepositoryObjects( trackedObjectsSynchronizationRequestV1.isSynchronizeUsedSapRepositoryObjects() );
        cttSynchronizationRequest.setSynchronizeAllDependentSapObjectsRecursively( trackedObjectsSynchronizationRequestV1.isSynchronizeAllDependentSapObjectsRecursively() );
        cttSynchronizationRequest.setDontUpdateCpiIFlowDistributionConfigurationAutomatically( trackedObjectsSynchronizationRequestV1.isDontUpdateCpiIFlowDistributionConfigurationAutomatically() );
        cttSynchronizationRequest.setSynchronizeOnlyIntegrationDirectoryObjects( trackedObjectsSynchronizationRequestV1.isSynchronizeOnlyIntegrationDirectoryObjects() );
        cttSynchronizationRequest.setDontJoinAnotherSynchronizationRequest( trackedObjectsSynchronizationRequestV1.isDontJoinAnotherSynchronizationRequest() );
        cttSynchronizationRequest.setSynchronizeTrackedObjectsForcibly( trackedObjectsSynchronizationRequestV1.isSynchronizeTrackedObjectsForcibly() );
        // The list of types whose last change date is cleared follows the same copy-or-null rule
        // as the two lists above.
        List<TrackedObjectType> list2 = trackedObjectsSynchronizationRequestV1.getClearLastChangeDateOfTrackedObjectTypes();
        if ( list2 != null ) {
            cttSynchronizationRequest.setClearLastChangeDateOfTrackedObjectTypes( new ArrayList<TrackedObjectType>( list2 ) );
        }
        else {
            cttSynchronizationRequest.setClearLastChangeDateOfTrackedObjectTypes( null );
        }

        // Each call builds a new object, so changing the result never affects the source request
        // or an earlier result.
        return cttSynchronizationRequest;
    }
}
