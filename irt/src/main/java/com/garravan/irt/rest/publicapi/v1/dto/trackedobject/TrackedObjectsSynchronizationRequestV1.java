/*
 * Holds the options of a public v1 request to synchronize tracked objects. The mapper copies each
 * field into CttSynchronizationRequest under the same name. Lombok adds the getters (is-prefixed
 * for the booleans), the setters and toString.
 */
package com.garravan.irt.rest.publicapi.v1.dto.trackedobject;

import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.List;

@Getter
@Setter
@ToString
public class TrackedObjectsSynchronizationRequestV1 {

    private String synchronizationId;

    private String agentId;

    /**
     * Left null when not set. The mapper passes null through rather than an empty list, and the
     * same holds for the other two lists.
     */
    private List<RegistryType> registryTypes;

    private List<TrackedObjectType> trackedObjectTypes;

    private boolean rebuildLinksForcefully;

    private boolean checkMetadataOfAllExistentObjects;

    private boolean forciblyProcessPayloadDependentInitializationsForNotUpdatedObjects;

    private boolean forciblyProcessChildObjectsForNotUpdatedCompoundEsrObjects;

    private boolean skipSynchronizationOfProTransport;

    private boolean skipSynchronizationOfDataTypes;

    private boolean initializeGitRepository;

    /**
     * This is the only flag that starts true, so a request that omits it still synchronizes used
     * SAP repository objects. Every other boolean here starts false.
     */
    private boolean synchronizeUsedSapRepositoryObjects = true;

    private boolean synchronizeAllDependentSapObjectsRecursively;

    private boolean dontUpdateCpiIFlowDistributionConfigurationAutomatically;

    private boolean dontJoinAnotherSynchronizationRequest;

    private boolean synchronizeOnlyIntegrationDirectoryObjects;

    private boolean synchronizeTrackedObjectsForcibly;

    /**
     * Names the tracked object types whose last change date is to be cleared. It is copied into
     * the internal request like the other lists.
     */
    private List<TrackedObjectType> clearLastChangeDateOfTrackedObjectTypes;
}
