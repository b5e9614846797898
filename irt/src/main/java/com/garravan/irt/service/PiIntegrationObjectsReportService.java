/*
 * Produces a report as a byte array for one agent. It loads that agent's non-deleted ICO and
 * receiver-determination objects through IntegrationObjectService and hands them to
 * MigrationOverviewReportService to render.
 */
package com.garravan.irt.service;

import com.garravan.irt.common.dto.filter.IntegrationObjectFilter;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.devops.pitocpimigration.report.MigrationOverviewReportService;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class PiIntegrationObjectsReportService {

    private static final Logger log = LoggerFactory.getLogger(PiIntegrationObjectsReportService.class);

    private final IntegrationObjectService integrationObjectService;
    private final MigrationOverviewReportService migrationOverviewReportService;

    public PiIntegrationObjectsReportService(final IntegrationObjectService integrationObjectService,
                                             final MigrationOverviewReportService migrationOverviewReportService) {
        this.integrationObjectService = integrationObjectService;
        this.migrationOverviewReportService = migrationOverviewReportService;
    }

    public byte[] generateReport(String agentId,
                                 String intervalType,
                                 String organizationId) {
        log.debug("#generateReport(String agentId, String intervalType, String organizationId): {}, {}, {}", agentId, intervalType, organizationId);
        // The filter is scoped to the organization and the given agent.
        IntegrationObjectFilter integrationObjectFilter = new IntegrationObjectFilter(organizationId, agentId);
        // Page size and skip count are both set to zero, and how the filter's consumer reads these
        // values decides which objects come back.
        integrationObjectFilter.setCountOfObjectsOnPage(0);
        integrationObjectFilter.setCountOfSkippedObjects(0);
        integrationObjectFilter.setDeleted(false);
        // Only these two object types reach the report; every other type is filtered out before
        // rendering.
        integrationObjectFilter.setObjectTypes(Arrays.asList(IntegrationObjectType.ICO, IntegrationObjectType.RECEIVER_DETERMINATION));
        List<IntegrationObject> integrationObjects = integrationObjectService.getIntegrationObjectsByFilter(integrationObjectFilter).getIntegrationObjects();
        // intervalType is not used for filtering here and is passed through unchanged with the
        // agent and organization ids.
        return migrationOverviewReportService.generateReport(integrationObjects, agentId, intervalType, organizationId);
    }
}
