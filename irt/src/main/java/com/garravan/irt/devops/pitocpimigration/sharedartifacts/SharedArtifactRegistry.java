/*
 * Keeps one CpiResource per name-and-type key for a migration run and matches resources with
 * shared artifacts on the CPI agent. A resource is taken from the request map when it is there, or
 * created empty, and from then on the same instance is returned from processedCpiResources.
 * Changes made here therefore land on the request's own objects. The matching methods look up the
 * single latest shared artifact, record it on the resource, return its decompressed payload when
 * the resource is to be reused, and then hand the resource to CpiResourceEnricher for PI-side
 * change detection. Script resources can also be given the CPI function libraries whose names fit
 * a PI function library.
 */
package com.garravan.irt.devops.pitocpimigration.sharedartifacts;

import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.ctt.TrackedObjectShortInfo;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.devops.pitocpimigration.dto.CpiResource;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogData;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogStage;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogType;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogger;
import com.garravan.irt.devops.pitocpimigration.utils.MigrationUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SharedArtifactRegistry {

    private static final Logger log = LoggerFactory.getLogger(SharedArtifactRegistry.class);

    private final TrackedObjectDao trackedObjectDao;
    private final BlobStoreEntryDao blobStoreEntryDao;
    /**
     * The map is supplied by the caller and used for lookups only. Its CpiResource values are
     * changed in place when they are registered and processed.
     */
    private final Map<CpiResource.Key, CpiResource> cpiResourcesFromRequest;
    private final String piAgentId;
    private final String cpiAgentId;
    private final String organizationId;
    private final boolean batchMode;
    private final MigrationLogData migrationLogData;
    private final CpiResourceEnricher cpiResourceEnricher;
    /**
     * Holds the resources touched during this run. getProcessedCpiResources reports from this map,
     * and the request map is not used for that.
     */
    private final Map<CpiResource.Key, CpiResource> processedCpiResources = new HashMap<>();

    public SharedArtifactRegistry(
            TrackedObjectDao trackedObjectDao,
            BlobStoreEntryDao blobStoreEntryDao,
            Map<CpiResource.Key, CpiResource> cpiResourcesFromRequest,
            String piAgentId,
            String cpiAgentId,
            String organizationId,
            boolean batchMode,
            MigrationLogData migrationLogData) {
        this.trackedObjectDao = trackedObjectDao;
        this.blobStoreEntryDao = blobStoreEntryDao;
        this.cpiResourcesFromRequest = cpiResourcesFromRequest;
        this.piAgentId = piAgentId;
        this.cpiAgentId = cpiAgentId;
        this.organizationId = organizationId;
        this.batchMode = batchMode;
        this.migrationLogData = migrationLogData;
        // The enricher gets the same DAO, PI agent, organization, batch flag and log data, so its
        // lookups and messages match this registry's.
        this.cpiResourceEnricher = new CpiResourceEnricher(trackedObjectDao, piAgentId, organizationId, batchMode, migrationLogData);
    }

    public List<CpiResource> getProcessedCpiResources() {
        // Returns a new list that the caller can change without affecting the registry. Its order
        // follows HashMap iteration and is not fixed.
        return new ArrayList<>(processedCpiResources.values());
    }

    public byte[] matchWithSharedArtifact(String resourceName, TrackedObjectType trackedObjectType) {
        // With null PI parameters the enricher returns at once, so this overload only matches the
        // shared artifact.
        return this.matchWithSharedArtifact(resourceName, trackedObjectType, null, null);
    }

    public byte[] matchWithSharedArtifact(String resourceName, TrackedObjectType trackedObjectType, String piObjectName, TrackedObjectType piTrackedObjectType) {
        log.debug("#matchWithSharedArtifact(String resourceName, TrackedObjectType trackedObjectType, String piObjectName, TrackedObjectType piTrackedObjectType): {}, {}, {}, {}", resourceName, trackedObjectType, piObjectName, piTrackedObjectType);
        CpiResource.Key cpiResourceKey = new CpiResource.Key(resourceName, trackedObjectType);
        // The resource is registered as processed even if no shared artifact is found.
        CpiResource cpiResource = getCpiResourceAndAddToTheMap(cpiResourceKey);
        // The payload stays null when there is no match, when there are several matches, or when
        // the resource's mode is not REUSE_SHARED_ARTIFACT.
        byte[] payload = null;
        List<TrackedObject> sharedTrackedObjects = searchSharedTrackedObject(resourceName, trackedObjectType);
        // With zero matches nothing is logged and no shared object is set. Several matches are
        // logged as ambiguous and also leave the shared object unset.
        if (sharedTrackedObjects.size() == 1) {
            TrackedObject sharedObject = sharedTrackedObjects.get(0);
            cpiResource.setSharedObject(new CpiResource.SharedArtifactShortInfo(sharedObject));
            // The shared object is always recorded on a single match. Its stored payload is loaded
            // and decompressed only when the resource asks for reuse.
            if (CpiResource.Mode.REUSE_SHARED_ARTIFACT.equals(cpiResource.getMode())) {
                BlobStoreEntry blobStoreEntry = blobStoreEntryDao.getById(
                        sharedObject.getPayloadId(),
                        batchMode
                );
                payload = blobStoreEntry.getDecompressedPayload();
            }
        } else if (sharedTrackedObjects.size() > 1) {
            String errorMessage = String.format("Found %d latest not-deleted shared objects for %s: %s", sharedTrackedObjects.size(), resourceName, sharedTrackedObjects);
            log.error(errorMessage);
            MigrationLogger.addMessage(
                    migrationLogData,
                    MigrationLogType.WARNING,
                    MigrationLogStage.RESOURCES_HANDLING,
                    errorMessage,
                    resourceName
            );
        }
        // Enrichment runs whatever the outcome of the match, so the source PI object is recorded
        // even for resources with no shared artifact.
        cpiResourceEnricher.enrichCpiResourceWithSourcePiObject(cpiResource, piObjectName, piTrackedObjectType);
        return payload;
    }

    public byte[] getDependentScriptForMessageMappingThatShouldBeReused(
            String messageMappingName,
            String dependentScriptName,
            String piMessageMappingName) {
        log.debug(
                "#getDependentScriptForMessageMappingThatShouldBeReused(String messageMappingName, String dependentScriptName, String piMessageMappingName): {}, {}, {}",
                messageMappingName,
                dependentScriptName,
                piMessageMappingName
        );
        // The mapping is looked up without being registered as processed. Only its mode is read.
        CpiResource messageMappingCpiResource = getCpiResource(new CpiResource.Key(messageMappingName, TrackedObjectType.MAPPING));
        // A dependent script is reused only together with a reused message mapping. In any other
        // mode the method returns null and leaves the script alone.
        if (!CpiResource.Mode.REUSE_SHARED_ARTIFACT.equals(messageMappingCpiResource.getMode())) {
            log.warn(
                    "this method should be called only if the corresponding message mapping has REUSE_SHARED_ARTIFACT mode. messageMappingName = {}, dependentScriptName = {}, messageMappingCpiResource = {}",
                    messageMappingName,
                    dependentScriptName,
                    messageMappingCpiResource
            );
            return null;
        }
        CpiResource.Key cpiResourceKey = new CpiResource.Key(dependentScriptName, TrackedObjectType.SCRIPT);
        // The script is registered only below, when exactly one shared artifact matches.
        CpiResource scriptResource = getCpiResource(cpiResourceKey);
        byte[] payload = null;
        List<TrackedObject> sharedTrackedObjects = searchSharedTrackedObject(dependentScriptName, TrackedObjectType.SCRIPT);
        if (sharedTrackedObjects.size() == 1) {
            TrackedObject sharedObject = sharedTrackedObjects.get(0);
            scriptResource.setSharedObject(new CpiResource.SharedArtifactShortInfo(sharedObject));
            // The script is forced to REUSE_SHARED_ARTIFACT whatever mode it had in the request,
            // because its payload comes from the shared artifact.
            scriptResource.setMode(CpiResource.Mode.REUSE_SHARED_ARTIFACT);
            processedCpiResources.put(cpiResourceKey, scriptResource);
            BlobStoreEntry blobStoreEntry = blobStoreEntryDao.getById(
                    sharedObject.getPayloadId(),
                    batchMode
            );
            payload = blobStoreEntry.getDecompressedPayload();
        } else if (sharedTrackedObjects.size() > 1) {
            String errorMessage = String.format("Found %d latest not-deleted shared objects for %s: %s", sharedTrackedObjects.size(), dependentScriptName, sharedTrackedObjects);
            log.error(errorMessage);
            MigrationLogger.addMessage(
                    migrationLogData,
                    MigrationLogType.WARNING,
                    MigrationLogStage.RESOURCES_HANDLING,
                    errorMessage,
                    dependentScriptName
            );
        }
        // The script's source is looked up as the PI message mapping that uses it, not under the
        // script's own name.
        cpiResourceEnricher.enrichCpiResourceWithSourcePiObject(scriptResource, piMessageMappingName, TrackedObjectType.MESSAGE_MAPPING);
        return payload;
    }

    public CpiResource getScriptCpiResourceInitializedWithCpiFunctionLibraryResource(String scriptName, String piObjectName) {
        CpiResource.Key cpiResourceKey = new CpiResource.Key(scriptName, TrackedObjectType.SCRIPT);
        CpiResource cpiResource = getCpiResourceAndAddToTheMap(cpiResourceKey);
        // The library lookup runs on each call and replaces the list of suitable libraries on the
        // registered resource.
        enrichScriptCpiResourceWithCpiFunctionLibraryResource(cpiResource, piObjectName);
        return cpiResource;
    }

    public CpiResource getCpiResource(String name, TrackedObjectType trackedObjectType) {
        return getCpiResourceAndAddToTheMap(new CpiResource.Key(name, trackedObjectType));
    }

    public CpiResource getCpiScriptResource(String scriptName) {
        CpiResource.Key cpiResourceKey = new CpiResource.Key(scriptName, TrackedObjectType.SCRIPT);
        return getCpiResourceAndAddToTheMap(cpiResourceKey);
    }

    private CpiResource getCpiResourceAndAddToTheMap(CpiResource.Key cpiResourceKey) {
        CpiResource cpiResource = processedCpiResources.get(cpiResourceKey);
        if (cpiResource == null) {
            // An object supplied in the request wins. Otherwise an empty resource with the key is
            // created. Storing it means every later call for this key returns the same instance.
            cpiResource = cpiResourcesFromRequest.getOrDefault(cpiResourceKey, new CpiResource(cpiResourceKey));
            processedCpiResources.put(cpiResourceKey, cpiResource);
        }
        return cpiResource;
    }

    // Same lookup as getCpiResourceAndAddToTheMap, but does not register the resource as processed
    private CpiResource getCpiResource(CpiResource.Key cpiResourceKey) {
        // When the key is in neither map, each call returns a new resource. Changes to it are not
        // kept unless the caller registers it, as the dependent-script path does.
        CpiResource cpiResource = processedCpiResources.get(cpiResourceKey);
        if (cpiResource == null) {
            cpiResource = cpiResourcesFromRequest.getOrDefault(cpiResourceKey, new CpiResource(cpiResourceKey));
        }
        return cpiResource;
    }

    private List<TrackedObject> searchSharedTrackedObject(String resourceName, TrackedObjectType trackedObjectType) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setAgentId(cpiAgentId);
        // The PI-side type is turned into its shared-artifact type, and the search runs on the CPI
        // agent, not the PI agent.
        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(TrackedObject.getSharedObjectType(trackedObjectType)));
        trackedObjectSearchCriteria.setObjectNames(Collections.singletonList(resourceName));
        trackedObjectSearchCriteria.setIsDeleted(false);
        trackedObjectSearchCriteria.setIsLastObjects(true);
        return trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
    }

    private void enrichScriptCpiResourceWithCpiFunctionLibraryResource(CpiResource cpiResource, String piObjectName) {
        // Libraries are matched by name suffix. An extracted name of "Lib" matches any CPI library
        // whose name ends with "/Lib.java", whatever path comes before it.
        String functionLibraryName = MigrationUtils.extractFunctionLibraryName(piObjectName);
        String functionLibraryNameWithExtension = String.format("/%s.java", functionLibraryName);

        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setAgentId(cpiAgentId);
        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(TrackedObjectType.CPI_FUNC_LIB));
        trackedObjectSearchCriteria.setIsLastObjects(true);
        trackedObjectSearchCriteria.setIsDeleted(false);
        List<TrackedObject> cpiFuncLibs = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria);

        List<TrackedObjectShortInfo> suitableCpiFuncLibs = cpiFuncLibs.stream()
                .filter(cpiFuncLib -> cpiFuncLib.getName().endsWith(functionLibraryNameWithExtension))
                .map(TrackedObject::toTrackedObjectShortInfo)
                .collect(Collectors.toList());

        // An existing function-library resource is reused, so a group id that is already set, for
        // example from the request, is kept. The list of suitable libraries is always replaced.
        CpiResource.CpiFunctionLibraryResource cpiFunctionLibraryResource
                = cpiResource.getCpiFuncLibResource() != null ? cpiResource.getCpiFuncLibResource() : new CpiResource.CpiFunctionLibraryResource();
        cpiFunctionLibraryResource.setSuitableCpiFuncLibs(suitableCpiFuncLibs);
        // The first suitable library becomes the default group only when none is set. Which
        // library that is depends on the order the DAO returns them in.
        if (StringUtils.isEmpty(cpiFunctionLibraryResource.getCpiFunctionLibraryGroupId())
                && !suitableCpiFuncLibs.isEmpty()) {
            cpiFunctionLibraryResource.setCpiFunctionLibraryGroupId(suitableCpiFuncLibs.get(0).getGroupId());
        }
        cpiResource.setCpiFuncLibResource(cpiFunctionLibraryResource);
    }

    public Map<CpiResource.Key, CpiResource> getCpiResourcesFromRequest() {
        // Returns the caller's own map, not a copy, so it shows the changes made to its resources.
        return cpiResourcesFromRequest;
    }

}
