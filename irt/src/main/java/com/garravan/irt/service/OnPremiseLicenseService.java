package com.garravan.irt.service;

import com.garravan.irt.changetracking.TrackedObjectsHierarchyService;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.ConsumerDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.devops.landscape.LandscapeSearchService;

import org.springframework.stereotype.Service;

/**
 * The license service of the on-premise edition. It holds no license server public key and no
 * salt, so no product or object license verifies and every license check refuses. Its bean is
 * named licenseService, the name the Camel routes call it by.
 */
@Service("licenseService")
public class OnPremiseLicenseService extends AbstractLicenseService {

    public OnPremiseLicenseService(
        TrackedObjectDao trackedObjectDao,
        ConsumerDao consumerDao,
        AgentDao agentDao,
        LicensePersistenceService licensePersistenceService,
        TrackedObjectsHierarchyService trackedObjectsHierarchyService,
        IntegrationObjectService integrationObjectService,
        LandscapeSearchService landscapeSearchService
    ) throws Exception {
        super(
            trackedObjectDao,
            consumerDao,
            agentDao,
            licensePersistenceService,
            trackedObjectsHierarchyService,
            integrationObjectService,
            landscapeSearchService
        );
    }

    @Override
    protected String getLicenseSalt() {
        return null;
    }

    @Override
    protected String getPublicKey() {
        return null;
    }

    @Override
    protected boolean isOnPremise() {
        return true;
    }
}
