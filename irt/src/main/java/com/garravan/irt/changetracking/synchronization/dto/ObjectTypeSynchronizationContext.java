/*
 * Per-type synchronization settings: the tracked object type, the agent it is synchronized for,
 * and whether payload-dependent initialization is forced for objects that were not updated. The
 * createForType factory picks the class by type: transport types and compound ESR types get their
 * own subclasses, and all other types get this base class. Subclass constructors fill the
 * related-types set and then call validateObjectType, which rejects a type outside that set; the
 * base constructor fills nothing and never validates.
 */
package com.garravan.irt.changetracking.synchronization.dto;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import lombok.Getter;
import lombok.Setter;

import java.util.LinkedHashSet;
import java.util.Set;

@Getter
@Setter
public class ObjectTypeSynchronizationContext {

    /**
     * Types a context accepts; created lazily as an insertion-ordered set, so the validation
     * message lists them in the order they were added.
     */
    protected Set<TrackedObjectType> relatedTypes;
    protected TrackedObjectType objectType;
    protected Agent agent;
    protected boolean forciblyProcessPayloadDependentInitializationsForNotUpdatedObjects;

    public static ObjectTypeSynchronizationContext createForType(
        TrackedObjectType trackedObjectType,
        Agent agent,
        boolean forciblyProcessPayloadDependentInitializationsForNotUpdatedObjects,
        boolean forciblyProcessChildObjectsForNotUpdatedCompoundEsrObjects
    ) {
        // Example: SERVICE_INTERFACE yields a compound ESR context that keeps both flags, while a
        // type not named in any case, handled by default, gets a base context and the
        // child-objects flag is dropped.
        switch (trackedObjectType) {
            case ID_FILE_TRANSPORT:
            case ESR_FILE_TRANSPORT:
            case ID_CTS_CHILD_TRANSPORT:
            case ESR_CTS_CHILD_TRANSPORT:
                // The transport context receives only the payload-dependent flag; the
                // child-objects flag does not apply to it.
                return new ProFileOrCtsChildTransportTypeSynchronizationContext(
                    trackedObjectType,
                    agent,
                    forciblyProcessPayloadDependentInitializationsForNotUpdatedObjects
                );

            case EXTERNAL_DEFINITION:
            case SERVICE_INTERFACE:
            case IMPORTED_ARCHIVE:
            case FUNCTION_MODULE:
                return new ProCompoundEsrObjectTypeSynchronizationContext(
                    trackedObjectType,
                    agent,
                    forciblyProcessPayloadDependentInitializationsForNotUpdatedObjects,
                    forciblyProcessChildObjectsForNotUpdatedCompoundEsrObjects
                );
            default:
                return new ObjectTypeSynchronizationContext(
                    trackedObjectType,
                    agent,
                    forciblyProcessPayloadDependentInitializationsForNotUpdatedObjects
                );
        }
    }

    /**
     * Sets the three fields only; with no related types and no validation, a base context is built
     * for any type.
     */
    public ObjectTypeSynchronizationContext(
        TrackedObjectType objectType,
        Agent agent,
        boolean forciblyProcessPayloadDependentInitializationsForNotUpdatedObjects
    ) {
        this.objectType = objectType;
        this.agent = agent;
        this.forciblyProcessPayloadDependentInitializationsForNotUpdatedObjects = forciblyProcessPayloadDependentInitializationsForNotUpdatedObjects;
    }

    /**
     * Unchecked cast to the chosen subclass; a wrong choice fails with ClassCastException where
     * the result is assigned.
     */
    public <T extends ObjectTypeSynchronizationContext> T as(Class<T> clazz) {
        return (T) this;
    }

    /**
     * Lazy creation means callers may add to the returned set directly; a null set through the
     * setter is replaced by a fresh empty set on the next call.
     */
    public Set<TrackedObjectType> getRelatedTypes() {
        if (relatedTypes == null) {
            relatedTypes = new LinkedHashSet<>();
        }
        return relatedTypes;
    }

    /**
     * Throws IllegalArgumentException naming the concrete class, the type and the related set; on
     * an empty set, as on a base context, every type fails.
     */
    public void validateObjectType() {
        if (!getRelatedTypes().contains(objectType)) {
            throw new IllegalArgumentException(
                String.format(
                    "Couldn't create %s instance. Object type %s is not in the list of related types %s",
                    getClass().getSimpleName(),
                    objectType,
                    getRelatedTypes()
                )
            );
        }
    }
}
