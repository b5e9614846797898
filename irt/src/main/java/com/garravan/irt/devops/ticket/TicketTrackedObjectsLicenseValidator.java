/*
 * Narrows a ticket's tracked objects to those whose license must be checked, then hands their ids
 * to LicenseService for the DevOps-or-Migration check. The public method first calls the private
 * selector, which loads the landscape by id and organization. On a binary landscape every object
 * id is kept; otherwise a platform-specific set of virtual object names is computed and objects
 * with those names are dropped. The returned id list keeps the input order.
 */
package com.garravan.irt.devops.ticket;

import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TicketType;
import com.garravan.irt.dao.daowrapper.LandscapeDao;
import com.garravan.irt.devops.transport.apimgmt.ApiManagementTransportUtils;
import com.garravan.irt.devops.transport.transportconfiguration.cpi.CpiTransportConfigurationUtils;
import com.garravan.irt.service.LicenseService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class TicketTrackedObjectsLicenseValidator {

    private static final Logger log = LoggerFactory.getLogger(TicketTrackedObjectsLicenseValidator.class);

    private final LandscapeDao landscapeDao;
    private final LicenseService licenseService;
    /**
     * Prefix handed to ApiManagementTransportUtils to pick out virtual objects on API_MANAGEMENT
     * landscapes; read from the irt.ctt.api-mgmt.virtual-object-prefix property and defaults to
     * "Z_" when unset.
     */
    private final String apiManagementVirtualObjectPrefix;

    public TicketTrackedObjectsLicenseValidator(LandscapeDao landscapeDao,
                                                LicenseService licenseService,
                                                @Value("${irt.ctt.api-mgmt.virtual-object-prefix:Z_}")
                                                String apiManagementVirtualObjectPrefix) {
        this.landscapeDao = landscapeDao;
        this.licenseService = licenseService;
        this.apiManagementVirtualObjectPrefix = apiManagementVirtualObjectPrefix;
    }

    /**
     * Validates that license includes each tracked object specified in {@code trackedObjects} applicable for DevOps and Migration.
     */
    public void validateTrackedObjectsLicense(List<TrackedObject> trackedObjects,
                                              TicketType ticketType,
                                              String landscapeId,
                                              String organizationId,
                                              boolean batchMode) {
        // Filtering runs before the license call, so skipped virtual objects never reach
        // LicenseService; the same batchMode flag goes to both the landscape lookup and the
        // license check.
        List<String> trackedObjectIdsToValidate = getTrackedObjectIdsToValidate(
            trackedObjects,
            landscapeId,
            organizationId,
            batchMode
        );
        licenseService.validateDevOpsOrMigrationObjectLicenseByObjectIds(
            trackedObjectIdsToValidate,
            ticketType,
            landscapeId,
            organizationId,
            batchMode
        );
    }

    private List<String> getTrackedObjectIdsToValidate(List<TrackedObject> trackedObjects,
                                                       String landscapeId,
                                                       String organizationId,
                                                       boolean batchMode) {
        // The landscape decides which filter applies; its result is dereferenced directly, so the
        // lookup must return a landscape for this id and organization.
        Landscape landscape = landscapeDao.getByIdAndOrganizationId(landscapeId, organizationId, batchMode);
        // Binary landscapes get no filtering: every tracked object id is validated, in input
        // order.
        if (landscape.isBinary()) {
            return trackedObjects.stream()
                .map(AbstractEntity::getId)
                .collect(Collectors.toList());
        } else {
            Set<String> trackedObjectNamesToSkip;

            // Only CPI and API_MANAGEMENT have names to skip: CPI derives them from the landscape
            // items together with the objects, API_MANAGEMENT from the objects and the configured
            // prefix. Any other platform gets an empty set and keeps every object.
            switch (landscape.getPlatform()) {
                case CPI:
                    trackedObjectNamesToSkip = CpiTransportConfigurationUtils.getNamesOfVirtualObjects(
                        landscape.getLandscapeItems(),
                        trackedObjects
                    );
                    break;
                case API_MANAGEMENT:
                    trackedObjectNamesToSkip = ApiManagementTransportUtils.getNamesOfVirtualObjects(
                        trackedObjects,
                        apiManagementVirtualObjectPrefix
                    );
                    break;
                default:
                    trackedObjectNamesToSkip = new HashSet<>();
            }

            List<String> trackedObjectIdsToValidate = new ArrayList<>();

            // Matching is by name, not id, so every object whose name is in the skip set is
            // dropped, including several objects sharing one such name. Example: objects A, B, C
            // with skip set {B} yield the ids of A and C.
            for (TrackedObject trackedObject : trackedObjects) {
                if (!trackedObjectNamesToSkip.contains(trackedObject.getName())) {
                    trackedObjectIdsToValidate.add(trackedObject.getId());
                }
            }
            return trackedObjectIdsToValidate;
        }
    }

}
