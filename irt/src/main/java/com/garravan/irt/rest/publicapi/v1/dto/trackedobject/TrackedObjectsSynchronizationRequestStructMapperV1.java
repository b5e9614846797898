/*
 * Declares the MapStruct mapping from the public v1 tracked-object synchronization request to the
 * internal CttSynchronizationRequest.
 */
package com.garravan.irt.rest.publicapi.v1.dto.trackedobject;

import com.garravan.irt.common.dto.synchronization.CttSynchronizationRequest;

import org.mapstruct.Mapper;
import org.mapstruct.factory.Mappers;

@Mapper
public interface TrackedObjectsSynchronizationRequestStructMapperV1 {

    /**
     * Mappers.getMapper locates the class named after this interface with an Impl suffix, so
     * INSTANCE is the implementation in this package.
     */
    TrackedObjectsSynchronizationRequestStructMapperV1 INSTANCE = Mappers.getMapper(TrackedObjectsSynchronizationRequestStructMapperV1.class);

    CttSynchronizationRequest trackedObjectsSynchronizationRequestV1ToCttSynchronizationRequest(TrackedObjectsSynchronizationRequestV1 trackedObjectsSynchronizationRequestV1);
}
