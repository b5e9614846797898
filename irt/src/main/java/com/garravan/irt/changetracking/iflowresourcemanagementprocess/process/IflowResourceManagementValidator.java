/*
 * Checks, before renaming, that a resource tracked object exists, is the latest version and is not
 * marked deleted. Failures are collected in a Validator and raised together as an
 * IllegalArgumentException at the end.
 */
package com.garravan.irt.changetracking.iflowresourcemanagementprocess.process;

import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.util.Validator;

/**
 * Class for process of validation
 */
public class IflowResourceManagementValidator {

    /**
     * Method validates resource tracked object
     *
     * @param resourceTrackedObject   - resource tracked object
     * @param resourceTrackedObjectId - resource tracked object identifier
     */
    public static void validateResourceTrackedObject(TrackedObject resourceTrackedObject,
                                                     String resourceTrackedObjectId) {
        Validator<IllegalArgumentException> validator = new Validator<>(IllegalArgumentException::new, true, null);

        validator.requireObjectIsNotNull(
            resourceTrackedObject,
            String.format("IFlow resource is not found by id %s", resourceTrackedObjectId)
        );

        // Further checks dereference the object, so they run only when it exists; a missing object
        // is reported by the check above and raised by the final call.
        if (resourceTrackedObject != null) {
            // A non-null next version id means a newer version exists, so only the newest version
            // may be renamed.
            validator.requireObjectIsNull(
                resourceTrackedObject.getNextVersionId(),
                String.format(
                    "IFlow resource renaming feature works only for the latest version of the tracked object but tracked object %s (version = %s, revision = %d) is not the latest",
                    resourceTrackedObject.getName(),
                    resourceTrackedObject.getVersion(),
                    resourceTrackedObject.getRevision()));

            validator.requireValue(
                resourceTrackedObject.isDeleted(),
                false,
                String.format("Tracked object %s is marked as deleted", resourceTrackedObject.getName())
            );
        }

        // Raises the collected errors together, so a caller can see both the version and the
        // deleted problems in one failure.
        validator.throwIfAtLeastOneErrorRegistered();
    }
}
