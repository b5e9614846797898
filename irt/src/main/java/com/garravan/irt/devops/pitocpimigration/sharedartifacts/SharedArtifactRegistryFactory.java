/*
 * Spring service that builds a SharedArtifactRegistry for one migration run. It indexes the given
 * CPI resources by their key and hands that map to a new registry, along with the run's agent and
 * organization ids, the batch flag and the log data. Every registry it creates gets the same two
 * injected DAO instances.
 */
package com.garravan.irt.devops.pitocpimigration.sharedartifacts;

import com.garravan.commons.Utils;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.devops.pitocpimigration.dto.CpiResource;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogData;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.springframework.stereotype.Service;

@Service
public class SharedArtifactRegistryFactory {

    public SharedArtifactRegistry createSharedArtifactRegistry(
        List<CpiResource> cpiResources,
        String piAgentId,
        String cpiAgentId,
        MigrationLogData migrationLogData,
        String organizationId,
        boolean batchMode
    ) {
        // Keyed by CpiResource.getKey, so the registry can look resources up by key instead of
        // scanning the list.
        Map<CpiResource.Key, CpiResource> cpiResourceMap = Utils.buildMapFromList(
            cpiResources, CpiResource::getKey, Function.identity()
        );
        return new SharedArtifactRegistry(
            trackedObjectDao, blobStoreEntryDao,
            cpiResourceMap,
            piAgentId, cpiAgentId, organizationId, batchMode, migrationLogData
        );
    }

    private final TrackedObjectDao trackedObjectDao;

    private final BlobStoreEntryDao blobStoreEntryDao;

    /**
     * The DAOs come in through constructor injection and are only passed on to each registry this
     * factory creates.
     */
    public SharedArtifactRegistryFactory(final TrackedObjectDao trackedObjectDao, final BlobStoreEntryDao blobStoreEntryDao) {
        this.trackedObjectDao = trackedObjectDao;
        this.blobStoreEntryDao = blobStoreEntryDao;
    }
}
