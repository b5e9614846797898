/*
 * Maps a PI integration object to its stored integrated configuration through three chained
 * lookups: the integration object from the facade, its tracked object from the DAO, then the
 * tracked object's decompressed payload from the blob store. The service keeps no state besides
 * these three injected collaborators, so calls are independent of each other.
 */
package com.garravan.irt.devops.pitocpimigration;

import com.garravan.integration.directory.dto.IntegratedConfiguration750;
import com.garravan.integration.directory.mapper.IntegratedConfiguration750ToIntegratedConfigurationMapper;
import com.garravan.irt.common.facade.IntegrationObjectServiceFacade;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.pro.integration.util.CommonIntegratedConfiguration;
import com.garravan.irt.pro.integration.util.IntegrationDirectoryUtils;

import org.springframework.stereotype.Service;

/**
 * Loads what the migration steps read from the PI side.
 */
@Service
public class MigrationUtilsService {

    private final IntegrationObjectServiceFacade integrationObjectServiceFacade;
    private final TrackedObjectDao trackedObjectDao;
    private final BlobStoreEntryDao blobStoreEntryDao;

    public MigrationUtilsService(
        IntegrationObjectServiceFacade integrationObjectServiceFacade,
        TrackedObjectDao trackedObjectDao,
        BlobStoreEntryDao blobStoreEntryDao
    ) {
        this.integrationObjectServiceFacade = integrationObjectServiceFacade;
        this.trackedObjectDao = trackedObjectDao;
        this.blobStoreEntryDao = blobStoreEntryDao;
    }

    /**
     * The integrated configuration stored as the payload of the PI object's tracked object; one
     * stored in the older form is converted to the 750 form.
     */
    public IntegratedConfiguration750 getIntegratedConfiguration(String piIntegrationObjectId, String organizationId) {
        // Each lookup feeds the next one directly, with no null checks between them, so the PI
        // object must carry additional data that names a tracked object.
        IntegrationObject integrationObject = integrationObjectServiceFacade.getIntegrationObjectById(piIntegrationObjectId, organizationId, false);
        String trackedObjectId = integrationObject.getProIntegrationObjectData().getDeserializedAdditionalData().getTrackedObjectId();
        TrackedObject trackedObject = trackedObjectDao.getById(trackedObjectId, false);
        // The payload is read for the given organization and deserialized into a holder that may
        // contain the configuration in the 750 form, in the older form, or in neither.
        CommonIntegratedConfiguration commonIntegratedConfiguration = IntegrationDirectoryUtils.deserializeIntegratedConfiguration(
            blobStoreEntryDao.getDecompressedEntry(trackedObject.getPayloadId(), organizationId).getPayload()
        );
        IntegratedConfiguration750 integratedConfiguration = commonIntegratedConfiguration.getIntegratedConfiguration750();
        // The 750 form is used as it is whenever present. The older form is mapped only when the
        // 750 form is absent. When neither is present, null is returned.
        if (integratedConfiguration == null && commonIntegratedConfiguration.getIntegratedConfiguration() != null) {
            integratedConfiguration = IntegratedConfiguration750ToIntegratedConfigurationMapper
                .integratedConfigurationToIntegratedConfiguration750(commonIntegratedConfiguration.getIntegratedConfiguration());
        }
        return integratedConfiguration;
    }
}
