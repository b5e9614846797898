/*
 * Turns off the use-scenario-mapping flag in transport configurations of binary PRO landscapes, as
 * a per-organization data migration. It pages through the organization's latest, non-deleted
 * tracked objects of the listed types a thousand at a time and collects their group ids. For each
 * binary PRO landscape it then fetches the latest transport configurations of those groups. Only
 * configurations whose flag is set are changed, serialized and updated, and their total is logged
 * at the end.
 */
package com.garravan.irt.dao.migration.v2109;

import com.garravan.irt.common.dto.criteria.LandscapeSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectPagePaginationSearchCriteria;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.transport.ProAbstractTransportConfigurationData;
import com.garravan.irt.common.model.transport.TransportConfiguration;
import com.garravan.irt.dao.daowrapper.LandscapeDao;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.daowrapper.TransportConfigurationDao;
import com.garravan.irt.dao.migration.DataMigration;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;

@Service
public class FixingUsageOfScenarioMappingFlagInTransportConfigurationsForBinaryProLandscapes extends DataMigration {

    private static final Logger log = LoggerFactory.getLogger(FixingUsageOfScenarioMappingFlagInTransportConfigurationsForBinaryProLandscapes.class);

    private static final String PROPERTY_NAME = "usageOfScenarioMappingFlagIsFixedInTransportConfigurationsForBinaryProLandscapes";

    private final TrackedObjectDao trackedObjectDao;
    private final LandscapeDao landscapeDao;
    private final TransportConfigurationDao transportConfigurationDao;

    public FixingUsageOfScenarioMappingFlagInTransportConfigurationsForBinaryProLandscapes(PlatformTransactionManager platformTransactionManager,
                                                OrganizationDao organizationDao,
                                                PropertyDao propertyDao,
                                                @Value("${irt.deployment-type}") String deploymentType,
                                                TrackedObjectDao trackedObjectDao,
                                                LandscapeDao landscapeDao,
                                                TransportConfigurationDao transportConfigurationDao) {
        super(platformTransactionManager, organizationDao, propertyDao, deploymentType);
        this.trackedObjectDao = trackedObjectDao;
        this.landscapeDao = landscapeDao;
        this.transportConfigurationDao = transportConfigurationDao;
    }

    @Override
    protected String getMigrationName() {
        return "FixingUsageOfScenarioMappingFlagInTransportConfigurationsForBinaryProLandscapes";
    }

    @Override
    protected String getPropertyName() {
        return PROPERTY_NAME;
    }

    @Override
    protected void processForOrganization(String organizationId, boolean batchMode) {

        // The search itself asks for binary landscapes and the stream then keeps only PRO ones;
        // with none found the organization is skipped before any tracked objects are counted.
        List<Landscape> proBinaryLandscapes = landscapeDao.searchByCriteria(LandscapeSearchCriteria.builder(organizationId).binaryLandscape(true).build(), batchMode)
                .stream()
                .filter(landscape -> Platform.PRO.equals(landscape.getPlatform()))
                .collect(Collectors.toList());

        if (CollectionUtils.isEmpty(proBinaryLandscapes)) {
            return;
        }

        // Page size for tracked objects; the skip offset and the iteration count below are both
        // derived from it.
        int countOfTrackedObjects = 1000;

        // One criteria object serves the count and every page query; only its skip count is
        // changed on each iteration.
        TrackedObjectPagePaginationSearchCriteria searchCriteria = TrackedObjectPagePaginationSearchCriteria.builder(organizationId)
                .trackedObjectTypes(
                        Arrays.asList(
                                TrackedObjectType.PARTY,
                                TrackedObjectType.COMPONENT,
                                TrackedObjectType.SYSTEM,
                                TrackedObjectType.CHANNEL,
                                TrackedObjectType.ICO,
                                TrackedObjectType.SENDER_AGREEMENT,
                                TrackedObjectType.RECEIVER_AGREEMENT,
                                TrackedObjectType.SCENARIO
                        )
                )
                .countOfObjectsOnPage(countOfTrackedObjects)
                .isLastObjects(true)
                .isDeleted(false)
                .build();

        int totalCountOfTrackedObjects = trackedObjectDao.getCountOfObjects(searchCriteria, batchMode);

        // Ceiling division: 2500 objects give 2500 % 1000 = 500, so 2 + 1 = 3 pages at offsets 0,
        // 1000 and 2000, while 0 objects give 0 iterations and no work.
        int countOfIterations = totalCountOfTrackedObjects % countOfTrackedObjects == 0 ?
                (totalCountOfTrackedObjects / countOfTrackedObjects) :
                (totalCountOfTrackedObjects / countOfTrackedObjects) + 1;

        log.info(
                "{} tracked objects will be processed per each landscape (count of landscapes {}), count of iterations {}",
                totalCountOfTrackedObjects,
                proBinaryLandscapes.size(),
                countOfIterations
        );

        int numberOfUpdatedTransportConfigurations = 0;

        for (int ind = 0; ind < countOfIterations; ind++) {

            // Progress is logged on iterations 0, 10, 20 and so on, before that page is processed.
            if (ind % 10 == 0) {
                log.info("{} of {} iterations were finished", ind, countOfIterations);
            }

            searchCriteria.setCountOfSkippedObjects(ind * countOfTrackedObjects);
            List<String> groupIds = trackedObjectDao.getObjectsOnPage(searchCriteria, batchMode)
                    .stream()
                    .map(TrackedObject::getGroupId)
                    .collect(Collectors.toList());

            for (Landscape landscape : proBinaryLandscapes) {

                // Each page of group ids is reused for every PRO landscape, so transport
                // configurations are queried once per page and landscape.
                List<TransportConfiguration> transportConfigurations = transportConfigurationDao.getLatestTransportConfigurationsByLandscapeIdAndTrackedObjectGroupIds(
                        landscape.getId(),
                        groupIds,
                        batchMode
                );

                for (TransportConfiguration transportConfiguration : transportConfigurations) {
                    // Assumes the configuration data of a binary PRO landscape is a
                    // ProAbstractTransportConfigurationData, as any other type fails with
                    // ClassCastException; configurations whose flag is already false are neither
                    // written nor counted.
                    if (((ProAbstractTransportConfigurationData) transportConfiguration.getDeserializedAdditionalData().getTransportConfigurationData()).isUseScenarioMapping()) {
                        ((ProAbstractTransportConfigurationData) transportConfiguration.getDeserializedAdditionalData().getTransportConfigurationData()).setUseScenarioMapping(false);
                        // Serializing writes the changed flag back into the stored additional data
                        // before update persists it.
                        transportConfiguration.serializeAdditionalData();
                        transportConfigurationDao.update(transportConfiguration, batchMode);
                        numberOfUpdatedTransportConfigurations += 1;
                    }
                }
            }
        }

        log.info("{} transport configurations were updated", numberOfUpdatedTransportConfigurations);

    }

}
