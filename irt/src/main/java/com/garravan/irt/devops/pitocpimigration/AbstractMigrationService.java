/*
 * Base class for PI-to-CPI migration services that checks an organization's migration license
 * before one object is migrated. The check can start from a PI integration object id, which is
 * resolved to its tracked object, or directly from a tracked object id. In both cases the path
 * ends in the same two license calls.
 */
package com.garravan.irt.devops.pitocpimigration;

import com.garravan.irt.common.facade.IntegrationObjectServiceFacade;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.ProIntegrationObjectData;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.LicenseValidationType;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.service.LicenseService;

import java.util.Collections;

import org.springframework.stereotype.Component;

@Component
public abstract class AbstractMigrationService {

    protected final IntegrationObjectServiceFacade integrationObjectServiceFacade;

    protected final TrackedObjectDao trackedObjectDao;

    protected final LicenseService licenseService;

    /**
     * Loads the integration object, reads it as PRO data, and takes the tracked object id from
     * that data's deserialized additional data before delegating. This assumes the object carries
     * PRO data.
     */
    protected void validateLicenseByIntegrationObjectId(String piIntegrationObjectId, String organizationId, boolean batchMode) {
        IntegrationObject integrationObject = integrationObjectServiceFacade.getIntegrationObjectById(piIntegrationObjectId, organizationId, batchMode);
        ProIntegrationObjectData proIntegrationObjectData = integrationObject.getConcreteObjectData(ProIntegrationObjectData.class);

        validateLicenseByTrackedObjectId(proIntegrationObjectData.getDeserializedAdditionalData().getTrackedObjectId(), organizationId, batchMode);
    }

    /**
     * The organization-wide migration end date is checked first. Only after that is the single
     * tracked object checked against its object license under the PI_TO_CPI_MIGRATION type,
     * wrapped as a one-element list.
     */
    protected void validateLicenseByTrackedObjectId(String trackedObjectId, String organizationId, boolean batchMode) {
        TrackedObject trackedObject = trackedObjectDao.getById(trackedObjectId, batchMode);

        licenseService.validateMigrationLicenseEndDate(organizationId, batchMode);
        licenseService.validateDevOpsOrMigrationObjectLicense(Collections.singletonList(trackedObject), LicenseValidationType.PI_TO_CPI_MIGRATION, organizationId, batchMode);
    }

    /**
     * Subclasses pass these collaborators in, and the fields are protected so subclasses can use
     * them directly.
     */
    public AbstractMigrationService(
            final IntegrationObjectServiceFacade integrationObjectServiceFacade,
            final TrackedObjectDao trackedObjectDao,
            final LicenseService licenseService
    ) {
        this.integrationObjectServiceFacade = integrationObjectServiceFacade;
        this.trackedObjectDao = trackedObjectDao;
        this.licenseService = licenseService;
    }
}
