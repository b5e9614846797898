/*
 * Pairs the new and old versions of a tracked object with the kind of change between them, plus
 * the external package id, artifact resources and an error message for that object.
 */
package com.garravan.irt.common.dto.synchronization;

import com.garravan.integration.cpi.entity.designtime_artifacts.ArtifactResources;
import com.garravan.irt.common.model.TrackedObject;

import java.util.Arrays;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ObjectVersionsPair {

    /**
     * A pair counts as not updated until a caller sets another type.
     */
    private Type type = Type.OBJECT_IS_NOT_UPDATED;
    private TrackedObject newVersionObject;
    private TrackedObject oldVersionObject;
    private String externalPackageId;
    private ArtifactResources artifactResources;
    private String errorMessage;

    /**
     * Only created and updated pairs qualify for iFlow documentation generation; Arrays.asList
     * gives a fixed-size list, so adding to it throws.
     */
    public static final List<Type> ALLOWED_FOR_IFLOW_DOCUMENTATION_GENERATION = Arrays.asList(
            Type.OBJECT_IS_CREATED,
            Type.OBJECT_IS_UPDATED
    );

    public ObjectVersionsPair(TrackedObject newVersionObject, TrackedObject oldVersionObject) {
        this.newVersionObject = newVersionObject;
        this.oldVersionObject = oldVersionObject;
    }

    @Override
    public String toString() {
        // Prints only the object names, null-safely, and leaves out the artifact resources.
        return "ObjectVersionsPair{type=" + type + ", newVersionObject="
                + (newVersionObject != null ? newVersionObject.getName() : null) + ", oldVersionObject="
                + (oldVersionObject != null ? oldVersionObject.getName() : null) + ", externalPackageId='"
                + externalPackageId + "', errorMessage='" + errorMessage + "'}";
    }

    public ObjectVersionsPair() {
    }

    public enum Type {
        OBJECT_IS_CREATED, OBJECT_IS_UPDATED, OBJECT_IS_NOT_UPDATED, OBJECT_IS_DELETED;
    }
}
