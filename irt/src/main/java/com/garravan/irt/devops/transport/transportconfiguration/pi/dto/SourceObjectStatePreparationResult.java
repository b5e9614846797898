/*
 * Bundles, for one tracked object type, the model to transport, the model of any existing target
 * object, and the change log between them.
 */
package com.garravan.irt.devops.transport.transportconfiguration.pi.dto;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import lombok.AllArgsConstructor;
import lombok.Getter;

import java.util.Optional;

@AllArgsConstructor
@Getter
public class SourceObjectStatePreparationResult<T> {

    private TrackedObjectType objectType;

    private T objectModelToTransport;

    private T objectModelOfExistingTargetObject;

    private ChangeLog changeLog;

    /**
     * Wraps the field in an Optional, so a null existing target model comes back as empty.
     */
    public Optional<T> getObjectModelOfExistingTargetObject() {
        return Optional.ofNullable(objectModelOfExistingTargetObject);
    }

}
