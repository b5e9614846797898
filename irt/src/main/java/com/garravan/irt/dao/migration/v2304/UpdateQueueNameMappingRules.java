/*
 * Rewrites the queue name mapping rule of every CPI landscape in one organization and saves each
 * landscape back. Binary idempotent landscapes get an extra catch-all rule whose target starts
 * with the description of their second landscape item. Every other landscape has its queue rule
 * replaced by the one from a freshly built default rule set for its platform. The rules live in
 * the landscape's deserialized additional data, so each landscape is re-serialized before its
 * update call, and batchMode is passed on to every DAO call.
 */
package com.garravan.irt.dao.migration.v2304;

import com.garravan.irt.common.dto.criteria.LandscapeSearchCriteria;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.devops.parametermappingrules.ParameterMappingRules;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.dao.daowrapper.LandscapeDao;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.migration.DataMigration;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;

@Service
public class UpdateQueueNameMappingRules extends DataMigration {

    private static final Logger log = LoggerFactory.getLogger(UpdateQueueNameMappingRules.class);
    /**
     * Captures the whole source name as group 1, which the template below refers to as $1.
     */
    private static final String DEFAULT_SOURCE_NAME_PATTERN_FOR_BINARY_IDEMPOTENT_LANDSCAPE = "(.*)";
    /**
     * The %s is filled with a system description; for example "PRD" gives the template "PRD_$1".
     */
    private static final String DEFAULT_QUEUE_NAME_TEMPLATE_FOR_BINARY_IDEMPOTENT_LANDSCAPE = "%s_$1";

    private final LandscapeDao landscapeDao;

    public UpdateQueueNameMappingRules(
        PlatformTransactionManager transactionManager,
        OrganizationDao organizationDao,
        PropertyDao propertyDao,
        @Value("${irt.deployment-type}") String currentDeploymentType,
        LandscapeDao landscapeDao
    ) {
        super(transactionManager, organizationDao, propertyDao, currentDeploymentType);
        this.landscapeDao = landscapeDao;
    }

    private static final String PROPERTY_NAME = "queueNameMappingRulesAreUpdated";

    @Override
    protected String getPropertyName() {
        return PROPERTY_NAME;
    }

    @Override
    protected void processForOrganization(String organizationId, boolean batchMode) {
        List<Landscape> landscapes = landscapeDao.searchByCriteria(
            LandscapeSearchCriteria.builder(organizationId)
                .platforms(Collections.singletonList(Platform.CPI))
                .build(),
            batchMode
        );

        int numberOfUpdatedLandscapes = 0;
        for (Landscape landscape : landscapes) {
            ParameterMappingRules parameterMappingRules = landscape
                .getDeserializedAdditionalData()
                .getCommonObjectNameMappingRules();
            // Only this branch adds to the existing rules; the else branch sets the queue rule to
            // the platform default, replacing whatever queue rule the landscape had.
            if (landscape.isBinary() && landscape.isIdempotent()) {
                // Index 1 requires at least two landscape items, otherwise get throws
                // IndexOutOfBoundsException.
                String systemDescription = landscape.getLandscapeItems().get(1).getSystemDescription();
                parameterMappingRules.addQueueNameMappingRule(
                    DEFAULT_SOURCE_NAME_PATTERN_FOR_BINARY_IDEMPOTENT_LANDSCAPE,
                    String.format(DEFAULT_QUEUE_NAME_TEMPLATE_FOR_BINARY_IDEMPOTENT_LANDSCAPE, systemDescription)
                );
            } else {
                ParameterMappingRules defaultParameterMappingRules = ParameterMappingRules.createDefaultParameterMappingRules(
                    landscape.getPlatform(),
                    null,
                    landscape.isBinary()
                );
                parameterMappingRules.setQueueNameMappingRule(defaultParameterMappingRules.getQueueNameMappingRule());
            }
            // Writes the edited rule objects back into the serialized additional data before the
            // landscape is saved.
            landscape.serializeAdditionalData();
            landscapeDao.update(landscape, batchMode);
            // Counted in both branches, so the logged number equals the number of CPI landscapes
            // found.
            numberOfUpdatedLandscapes++;
        }
        log.info("{} landscapes were updated", numberOfUpdatedLandscapes);
    }

}
