/*
 * Pairs the new and old versions of a tracked object with a classification of what changed, plus
 * the package id and artifact resources tied to it.
 */
package com.garravan.irt.common.dto.synchronization;

import com.garravan.integration.cpi.entity.designtime_artifacts.ArtifactResources;
import com.garravan.irt.common.model.TrackedObject;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.Arrays;
import java.util.List;

@Getter
@Setter
@NoArgsConstructor
public class ObjectVersionsPair {
    /**
     * Starts as not updated; the two-argument constructor leaves it so, and callers must set the
     * real type.
     */
    private Type type = Type.OBJECT_IS_NOT_UPDATED;
    private TrackedObject newVersionObject;
    private TrackedObject oldVersionObject;
    private String externalPackageId;
    private ArtifactResources artifactResources;

    /**
     * Only created or updated objects qualify for iFlow documentation generation.
     */
    public static final List<Type> ALLOWED_FOR_IFLOW_DOCUMENTATION_GENERATION = Arrays.asList(Type.OBJECT_IS_CREATED, Type.OBJECT_IS_UPDATED);

    public ObjectVersionsPair(TrackedObject newVersionObject, TrackedObject oldVersionObject) {
        this.newVersionObject = newVersionObject;
        this.oldVersionObject = oldVersionObject;
    }

    public enum Type {
        OBJECT_IS_CREATED,
        OBJECT_IS_UPDATED,
        OBJECT_IS_NOT_UPDATED,
        OBJECT_IS_DELETED
    }
}
