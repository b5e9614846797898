/*
 * Sets default tracked-object name mapping rules on every non-PRO landscape of an organization, as
 * a per-organization data migration driven by the DataMigration base class. processForOrganization
 * loads the landscapes, clears their common rules, then picks new rules by two flags. Binary
 * idempotent landscapes get rules built here from the second landscape item's system description,
 * and non-binary ones get ParameterMappingRules' own defaults. The platform branch chooses between
 * the CPI rule set and the API management rule set, which also uses the configured virtual object
 * prefix. Each landscape's additional data is then serialized and written back through
 * LandscapeDao.
 */
package com.garravan.irt.dao.migration.v2109;

import com.garravan.irt.common.dto.criteria.LandscapeSearchCriteria;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.devops.parametermappingrules.ParameterMappingRules;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.LandscapeDao;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.migration.DataMigration;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;

@Service
public class AddTrackedObjectNameMappingRules extends DataMigration {

    private static final Logger log = LoggerFactory.getLogger(AddTrackedObjectNameMappingRules.class);

    /**
     * Single capture group matching the whole source name; each target template below refers back
     * to it as $1, which String.format leaves as literal text because it does not follow a % sign.
     */
    private static final String DEFAULT_SOURCE_NAME_PATTERN_FOR_BINARY_IDEMPOTENT_LANDSCAPE = "(.*)";
    /**
     * With system description QA, String.format turns these templates into ZQA$1, Z_QA|$1, $1_QA,
     * $1|QA and /QA$1, and the base path template into $1-QA; the API management technical
     * template takes the prefix first, so prefix Z_ gives Z_$1_QA.
     */
    private static final String DEFAULT_TARGET_PACKAGE_TECHNICAL_NAME_TEMPLATE_FOR_BINARY_IDEMPOTENT_LANDSCAPE = "Z%s$1";
    private static final String DEFAULT_TARGET_PACKAGE_DISPLAYED_NAME_TEMPLATE_FOR_BINARY_IDEMPOTENT_LANDSCAPE = "Z_%s|$1";
    private static final String DEFAULT_TARGET_ARTIFACT_TECHNICAL_NAME_TEMPLATE_FOR_BINARY_IDEMPOTENT_LANDSCAPE = "$1_%s";
    private static final String DEFAULT_TARGET_DISPLAYED_NAME_TEMPLATE_FOR_BINARY_IDEMPOTENT_LANDSCAPE = "$1|%s";
    private static final String DEFAULT_TARGET_API_MANAGEMENT_OBJECT_TECHNICAL_NAME_TEMPLATE_FOR_BINARY_IDEMPOTENT_LANDSCAPE = "%s$1_%s";
    private static final String DEFAULT_SENDER_URL_TEMPLATE_FOR_BINARY_IDEMPOTENT_LANDSCAPE = "/%s$1";
    private static final String DEFAULT_BASE_PATH_TEMPLATE_FOR_BINARY_IDEMPOTENT_LANDSCAPE = "$1-%s";

    /**
     * Property name reported to the base class through getPropertyName, kept separate from the
     * migration name returned by getMigrationName.
     */
    private static final String PROPERTY_NAME = "trackedObjectNameMappingRulesAreAddedToLandscapes";

    private final LandscapeDao landscapeDao;
    /**
     * Prefix for API management virtual objects, read from irt.ctt.api-mgmt.virtual-object-prefix
     * and defaulting to Z_ when that property is unset; it is passed only into API management rule
     * sets.
     */
    private final String apiManagementVirtualObjectPrefix;

    public AddTrackedObjectNameMappingRules(PlatformTransactionManager platformTransactionManager,
                                            OrganizationDao organizationDao,
                                            PropertyDao propertyDao,
                                            @Value("${irt.deployment-type}") String deploymentType,
                                            LandscapeDao landscapeDao,
                                            @Value("${irt.ctt.api-mgmt.virtual-object-prefix:Z_}") String apiManagementVirtualObjectPrefix) {
        super(platformTransactionManager, organizationDao, propertyDao, deploymentType);
        this.landscapeDao = landscapeDao;
        this.apiManagementVirtualObjectPrefix = apiManagementVirtualObjectPrefix;
    }

    @Override
    protected String getMigrationName() {
        return "AddTrackedObjectNameMappingRules";
    }

    @Override
    protected String getPropertyName() {
        return PROPERTY_NAME;
    }

    @Override
    protected void processForOrganization(String organizationId, boolean batchMode) {
        // Loads all landscapes of the organization and keeps only those whose platform is not PRO,
        // so PRO landscapes are never touched by this migration.
        List<Landscape> landscapes = landscapeDao.searchByCriteria(LandscapeSearchCriteria.builder(organizationId).build(), batchMode)
            .stream()
            .filter(landscape -> !Platform.PRO.equals(landscape.getPlatform()))
            .collect(Collectors.toList());

        // An organization with no non-PRO landscapes is skipped without any update or log line.
        if (CollectionUtils.isEmpty(landscapes)) {
            return;
        }

        for (Landscape landscape : landscapes) {
            // Clearing first means a binary landscape that is not idempotent matches neither
            // branch below and is saved with no common rules at all.
            landscape.getDeserializedAdditionalData().setCommonObjectNameMappingRules(null);

            if (landscape.isBinary() && landscape.isIdempotent()) {
                // Takes the system description of the second landscape item, so a binary
                // idempotent landscape must have at least two items or get throws
                // IndexOutOfBoundsException; this one description is formatted into every target
                // template.
                String systemDescription = landscape.getLandscapeItems().get(1).getSystemDescription();
                // CPI landscapes get the package and artifact rule set; every other non-PRO
                // platform is treated as API management and gets the prefix-based rule set.
                if (Platform.CPI.equals(landscape.getPlatform())) {
                    landscape
                        .getDeserializedAdditionalData()
                        .setCommonObjectNameMappingRules(
                            createDefaultTrackedObjectNameMappingRulesForBinaryIdempotentLandscape(
                                Platform.CPI,
                                null,
                                systemDescription
                            )
                        );
                } else {
                    landscape
                        .getDeserializedAdditionalData()
                        .setCommonObjectNameMappingRules(
                            createDefaultTrackedObjectNameMappingRulesForBinaryIdempotentLandscape(
                                Platform.API_MANAGEMENT,
                                apiManagementVirtualObjectPrefix,
                                systemDescription
                            )
                        );
                }
            } else if (!landscape.isBinary()) {
                // Non-binary landscapes use the shared defaults from ParameterMappingRules with
                // the third argument false, again split between CPI without a prefix and API
                // management with the configured prefix.
                if (Platform.CPI.equals(landscape.getPlatform())) {
                    landscape
                        .getDeserializedAdditionalData()
                        .setCommonObjectNameMappingRules(
                            ParameterMappingRules.createDefaultParameterMappingRules(
                                Platform.CPI,
                                null,
                                false
                            )
                        );
                } else {
                    landscape
                        .getDeserializedAdditionalData()
                        .setCommonObjectNameMappingRules(
                            ParameterMappingRules.createDefaultParameterMappingRules(
                                Platform.API_MANAGEMENT,
                                apiManagementVirtualObjectPrefix,
                                false
                            )
                        );
                }
            }

            // The rules were changed on the deserialized additional data, so it must be serialized
            // back before the update or the stored landscape would keep its old data.
            landscape.serializeAdditionalData();
            landscapeDao.update(landscape, batchMode);
        }

        // The count covers every non-PRO landscape processed, including those whose rules were
        // only cleared.
        log.info("{} landscapes were updated", landscapes.size());

    }

    /**
     * Dispatches on platform to one of the two builders; the default branch returns an empty rule
     * set, though processForOrganization passes only CPI or API_MANAGEMENT.
     */
    private ParameterMappingRules createDefaultTrackedObjectNameMappingRulesForBinaryIdempotentLandscape(Platform platform,
                                                                                                         String apiManagementVirtualObjectPrefix,
                                                                                                         String systemDescription) {
        switch (platform) {
            case CPI:
                return createCpiDefaultTrackedObjectNameMappingRulesForBinaryIdempotentLandscape(systemDescription);
            case API_MANAGEMENT:
                return createApiManagementDefaultTrackedObjectNameMappingRulesForBinaryIdempotentLandscape(
                    apiManagementVirtualObjectPrefix,
                    systemDescription
                );
            default:
                return new ParameterMappingRules();
        }
    }

    /**
     * Builds technical and displayed name rules for packages, iFlows and value mappings plus one
     * sender URL rule, all matching the whole name with (.*); with description QA an artifact's
     * technical target is $1_QA, placing the description after the captured name, while packages
     * place it before as ZQA$1.
     */
    private ParameterMappingRules createCpiDefaultTrackedObjectNameMappingRulesForBinaryIdempotentLandscape(String systemDescription) {
        return new ParameterMappingRules()
            .addTechnicalNameMappingRule(
                TrackedObjectType.PACKAGE,
                DEFAULT_SOURCE_NAME_PATTERN_FOR_BINARY_IDEMPOTENT_LANDSCAPE,
                String.format(DEFAULT_TARGET_PACKAGE_TECHNICAL_NAME_TEMPLATE_FOR_BINARY_IDEMPOTENT_LANDSCAPE, systemDescription)
            )
            .addDisplayedNameMappingRule(
                TrackedObjectType.PACKAGE,
                DEFAULT_SOURCE_NAME_PATTERN_FOR_BINARY_IDEMPOTENT_LANDSCAPE,
                String.format(DEFAULT_TARGET_PACKAGE_DISPLAYED_NAME_TEMPLATE_FOR_BINARY_IDEMPOTENT_LANDSCAPE, systemDescription)
            )
            .addTechnicalNameMappingRule(
                TrackedObjectType.CPI_IFLOW,
                DEFAULT_SOURCE_NAME_PATTERN_FOR_BINARY_IDEMPOTENT_LANDSCAPE,
                String.format(DEFAULT_TARGET_ARTIFACT_TECHNICAL_NAME_TEMPLATE_FOR_BINARY_IDEMPOTENT_LANDSCAPE, systemDescription)
            )
            .addDisplayedNameMappingRule(
                TrackedObjectType.CPI_IFLOW,
                DEFAULT_SOURCE_NAME_PATTERN_FOR_BINARY_IDEMPOTENT_LANDSCAPE,
                String.format(DEFAULT_TARGET_DISPLAYED_NAME_TEMPLATE_FOR_BINARY_IDEMPOTENT_LANDSCAPE, systemDescription)
            )
            .addTechnicalNameMappingRule(
                TrackedObjectType.VALUE_MAPPING,
                DEFAULT_SOURCE_NAME_PATTERN_FOR_BINARY_IDEMPOTENT_LANDSCAPE,
                String.format(DEFAULT_TARGET_ARTIFACT_TECHNICAL_NAME_TEMPLATE_FOR_BINARY_IDEMPOTENT_LANDSCAPE, systemDescription)
            )
            .addDisplayedNameMappingRule(
                TrackedObjectType.VALUE_MAPPING,
                DEFAULT_SOURCE_NAME_PATTERN_FOR_BINARY_IDEMPOTENT_LANDSCAPE,
                String.format(DEFAULT_TARGET_DISPLAYED_NAME_TEMPLATE_FOR_BINARY_IDEMPOTENT_LANDSCAPE, systemDescription)
            )
            .addSenderUrlMappingRule(
                DEFAULT_SOURCE_NAME_PATTERN_FOR_BINARY_IDEMPOTENT_LANDSCAPE,
                String.format(DEFAULT_SENDER_URL_TEMPLATE_FOR_BINARY_IDEMPOTENT_LANDSCAPE, systemDescription)
            );
    }

    /**
     * Builds technical name rules for API proxies, encrypted key value maps and key value maps
     * from the prefix and description, a displayed name rule for API proxies only, and a sender
     * URL rule from the base path template; for example prefix Z_ and description QA give
     * technical target Z_$1_QA and sender URL target $1-QA.
     */
    private ParameterMappingRules createApiManagementDefaultTrackedObjectNameMappingRulesForBinaryIdempotentLandscape(String apiManagementVirtualObjectPrefix,
                                                                                                                     String systemDescription) {
        return new ParameterMappingRules()
            .addTechnicalNameMappingRule(
                TrackedObjectType.API_PROXY,
                DEFAULT_SOURCE_NAME_PATTERN_FOR_BINARY_IDEMPOTENT_LANDSCAPE,
                String.format(
                    DEFAULT_TARGET_API_MANAGEMENT_OBJECT_TECHNICAL_NAME_TEMPLATE_FOR_BINARY_IDEMPOTENT_LANDSCAPE,
                    apiManagementVirtualObjectPrefix,
                    systemDescription
                )
            )
            .addDisplayedNameMappingRule(
                TrackedObjectType.API_PROXY,
                DEFAULT_SOURCE_NAME_PATTERN_FOR_BINARY_IDEMPOTENT_LANDSCAPE,
                String.format(
                    DEFAULT_TARGET_DISPLAYED_NAME_TEMPLATE_FOR_BINARY_IDEMPOTENT_LANDSCAPE,
                    systemDescription
                )
            )
            .addTechnicalNameMappingRule(
                TrackedObjectType.ENCRYPTED_KEY_VALUE_MAP,
                DEFAULT_SOURCE_NAME_PATTERN_FOR_BINARY_IDEMPOTENT_LANDSCAPE,
                String.format(
                    DEFAULT_TARGET_API_MANAGEMENT_OBJECT_TECHNICAL_NAME_TEMPLATE_FOR_BINARY_IDEMPOTENT_LANDSCAPE,
                    apiManagementVirtualObjectPrefix,
                    systemDescription
                )
            )
            .addTechnicalNameMappingRule(
                TrackedObjectType.KEY_VALUE_MAP,
                DEFAULT_SOURCE_NAME_PATTERN_FOR_BINARY_IDEMPOTENT_LANDSCAPE,
                String.format(
                    DEFAULT_TARGET_API_MANAGEMENT_OBJECT_TECHNICAL_NAME_TEMPLATE_FOR_BINARY_IDEMPOTENT_LANDSCAPE,
                    apiManagementVirtualObjectPrefix,
                    systemDescription
                )
            )
            .addSenderUrlMappingRule(
                DEFAULT_SOURCE_NAME_PATTERN_FOR_BINARY_IDEMPOTENT_LANDSCAPE,
                String.format(DEFAULT_BASE_PATH_TEMPLATE_FOR_BINARY_IDEMPOTENT_LANDSCAPE, systemDescription)
            );
    }
}
