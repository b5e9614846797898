/*
 * Moves the latest transport configurations of sender and receiver agreements, for one
 * organization, from the generic PRO ICO data type to a type that is specific to the agreement.
 * The latest sender and receiver agreement tracked objects are loaded and indexed by group id. For
 * each PRO landscape, the latest configurations are fetched for the group ids of those objects
 * whose agent is the landscape's source agent. Each configuration's additional data then has the
 * PRO_ICO type name replaced by the sender or receiver agreement type name, according to the
 * tracked object's type, and is saved.
 */
package com.garravan.irt.dao.migration.v2109;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.LandscapeSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.enumeration.TransportConfigurationDataType;
import com.garravan.irt.dao.daowrapper.LandscapeDao;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.daowrapper.TransportConfigurationDao;
import com.garravan.irt.dao.migration.DataMigration;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;

@Service
public class SaAndRaTransportConfigurationDataCreation extends DataMigration {

    private static final Logger log = LoggerFactory.getLogger(SaAndRaTransportConfigurationDataCreation.class);

    private static final String PROPERTY_NAME = "saAndRaTransportConfigurationDataIsCreatedFromIcoTransportConfigurationData";

    private final TrackedObjectDao trackedObjectDao;
    private final LandscapeDao landscapeDao;
    private final TransportConfigurationDao transportConfigurationDao;

    public SaAndRaTransportConfigurationDataCreation(TrackedObjectDao trackedObjectDao,
                                                     LandscapeDao landscapeDao,
                                                     TransportConfigurationDao transportConfigurationDao,
                                                     PlatformTransactionManager platformTransactionManager,
                                                     OrganizationDao organizationDao,
                                                     PropertyDao propertyDao,
                                                     @Value("${irt.deployment-type}") String deploymentType) {
        super(platformTransactionManager, organizationDao, propertyDao, deploymentType);
        this.trackedObjectDao = trackedObjectDao;
        this.landscapeDao = landscapeDao;
        this.transportConfigurationDao = transportConfigurationDao;
    }

    @Override
    protected String getMigrationName() {
        return "SaAndRaTransportConfigurationDataCreation";
    }

    @Override
    protected String getPropertyName() {
        return PROPERTY_NAME;
    }

    @Override
    protected void processForOrganization(String organizationId, boolean autocommit) {

        // Only the latest object of each kind is requested, via isLastObjects(true).
        List<TrackedObject> saAndRaTrackedObjects =
                trackedObjectDao.searchByCriteria(
                        TrackedObjectSearchCriteria.builder(organizationId)
                                .objectTypes(Arrays.asList(TrackedObjectType.SENDER_AGREEMENT, TrackedObjectType.RECEIVER_AGREEMENT))
                                .isLastObjects(true)
                                .build(),
                        autocommit);

        // Without any agreements there is nothing to remap, so the landscape query is skipped.
        if (saAndRaTrackedObjects.isEmpty()) {
            return;
        }

        // Configurations carry only a group id, so this map is how each one is traced back to its
        // tracked object's type.
        Map<String, TrackedObject> groupIdToSaOrRaTrackedObjectMap = Utils
                .buildMapFromList(saAndRaTrackedObjects, TrackedObject::getGroupId, TrackedObject::getSelf);

        // Only PRO landscapes are processed, and each is asked for configurations of just the
        // agreement group ids whose agent id equals that landscape's source agent id.
        landscapeDao
                .searchByCriteria(LandscapeSearchCriteria.builder(organizationId)
                        .initAgentProperties(true)
                        .build(), autocommit)
                .stream()
                .filter(landscape -> landscape.getPlatform().equals(Platform.PRO))
                .flatMap(landscape -> transportConfigurationDao.getLatestTransportConfigurationsByLandscapeIdAndTrackedObjectGroupIds(
                        landscape.getId(),
                        saAndRaTrackedObjects.stream()
                                .filter(trackedObject -> trackedObject.getAgentId().equals(landscape.getSourceAgentId()))
                                .map(TrackedObject::getGroupId)
                                .collect(Collectors.toList()),
                        autocommit).stream())
                .forEach(saOrRaTransportConfiguration -> {
                    // The group id of each returned configuration is looked up in the map built
                    // from the same agreement list that supplied the requested group ids.
                    TrackedObjectType objectType = groupIdToSaOrRaTrackedObjectMap
                            .get(saOrRaTransportConfiguration.getTrackedObjectGroupId()).getObjectType();
                    // String.replace swaps every occurrence of the PRO_ICO name in the additional
                    // data text; SENDER_AGREEMENT objects get the sender name and any other type
                    // gets the receiver name, while text without the PRO_ICO name is left as it
                    // is.
                    saOrRaTransportConfiguration.setAdditionalData(
                            saOrRaTransportConfiguration.getAdditionalData()
                                    .replace(TransportConfigurationDataType.PRO_ICO_TRANSPORT_CONFIGURATION_DATA.name(),
                                            objectType.equals(TrackedObjectType.SENDER_AGREEMENT) ?
                                                    TransportConfigurationDataType.PRO_SENDER_AGREEMENT_TRANSPORT_CONFIGURATION_DATA.name() :
                                                    TransportConfigurationDataType.PRO_RECEIVER_AGREEMENT_TRANSPORT_CONFIGURATION_DATA.name()
                                    )
                    );
                    // Each configuration is written back, even when the replace found nothing to
                    // change.
                    transportConfigurationDao.update(saOrRaTransportConfiguration, autocommit);
                });
    }

}
