/*
 * Brings the common object name mapping rules of CPI landscapes up to date for the script
 * collection and CPI message mapping object types. processForOrganization loads an organization's
 * CPI landscapes, keeps the non-binary ones and the binary ones linked to a composite landscape,
 * and builds that landscape's default rules. A landscape with no stored rules gets the defaults
 * whole. Otherwise the two object types are merged into both the technical-name and displayed-name
 * maps through handleParameterMappingRuleForObjectType, which leaves the choice between stored and
 * default rule to handleParameterMappingRule. Each kept landscape is then serialized and written
 * back, whether or not its rules changed.
 */
package com.garravan.irt.dao.migration.v2205;

import com.garravan.irt.common.dto.criteria.LandscapeSearchCriteria;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.devops.parametermappingrules.ParameterMappingRule;
import com.garravan.irt.common.model.devops.parametermappingrules.ParameterMappingRules;
import com.garravan.irt.common.model.devops.parametermappingrules.RuleType;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.LandscapeDao;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.migration.DataMigration;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * This migration adds support to add parameter mapping rules for objects of Script Collection and CPI Message Mapping
 */
@Service
public class AddNameMappingRulesForScriptCollectionAndCpiMessageMapping extends DataMigration {

    private static final Logger log = LoggerFactory.getLogger(AddNameMappingRulesForScriptCollectionAndCpiMessageMapping.class);

    private static final String PROPERTY_NAME = "nameMappingRulesForScriptCollectionAndCpiMessageMappingAreAdded";

    private final LandscapeDao landscapeDao;

    /**
     * Passes the shared dependencies and the irt.deployment-type property to DataMigration and
     * keeps the landscape DAO for processForOrganization.
     */
    public AddNameMappingRulesForScriptCollectionAndCpiMessageMapping(PlatformTransactionManager platformTransactionManager,
                                                                      OrganizationDao organizationDao,
                                                                      PropertyDao propertyDao,
                                                                      @Value("${irt.deployment-type}") String deploymentType,
                                                                      LandscapeDao landscapeDao) {
        super(platformTransactionManager, organizationDao, propertyDao, deploymentType);
        this.landscapeDao = landscapeDao;
    }

    @Override
    protected String getMigrationName() {
        return "AddNameMappingRulesForScriptCollectionAndCpiMessageMapping";
    }

    @Override
    protected String getPropertyName() {
        return PROPERTY_NAME;
    }

    @Override
    protected void processForOrganization(String organizationId, boolean batchMode) {
        // The filter reads as !binary || (binary && composite id not blank), because && binds
        // tighter than ||. A non-binary landscape always passes, and a binary one passes only when
        // its composite landscape id has a non-whitespace character. For example, a binary
        // landscape whose id is all spaces is dropped.
        List<Landscape> landscapes = landscapeDao.searchByCriteria(
                LandscapeSearchCriteria.builder(organizationId)
                        .platforms(Collections.singletonList(Platform.CPI))
                        .build(),
                batchMode
        )
                .stream()
                .filter(landscape -> !landscape.isBinary() || landscape.isBinary()
                        && StringUtils.isNoneBlank(landscape.getCompositeLandscapeId()))
                .collect(Collectors.toList());

        // Counts every landscape in the filtered list, since each one is updated below even when
        // its rules already matched, so the logged number equals the list size.
        int numberOfUpdatedLandscapes = 0;
        for (Landscape landscape : landscapes) {
            // Built per landscape because the result depends on that landscape's platform and
            // binary flag; its two maps supply the default rule for each object type below.
            ParameterMappingRules defaultParameterMappingRules = ParameterMappingRules.createDefaultParameterMappingRules(
                    landscape.getPlatform(),
                    null,
                    landscape.isBinary()
            );
            ParameterMappingRules parameterMappingRules = landscape.getDeserializedAdditionalData().getCommonObjectNameMappingRules();
            // With no stored rules there is nothing to merge, so the whole default set is attached
            // to the deserialized additional data.
            if (parameterMappingRules == null) {
                parameterMappingRules = defaultParameterMappingRules;
                landscape.getDeserializedAdditionalData().setCommonObjectNameMappingRules(parameterMappingRules);
            } else {
                // Four calls cover each pairing of the two object types with the two maps,
                // technical names and displayed names; each call edits the stored map in place.
                handleParameterMappingRuleForObjectType(
                        TrackedObjectType.SCRIPT_COLLECTION,
                        defaultParameterMappingRules.getObjectTypeToTechnicalNameMappingRuleMap().get(TrackedObjectType.SCRIPT_COLLECTION),
                        parameterMappingRules.getObjectTypeToTechnicalNameMappingRuleMap()
                );
                handleParameterMappingRuleForObjectType(
                        TrackedObjectType.SCRIPT_COLLECTION,
                        defaultParameterMappingRules.getObjectTypeToDisplayedNameMappingRuleMap().get(TrackedObjectType.SCRIPT_COLLECTION),
                        parameterMappingRules.getObjectTypeToDisplayedNameMappingRuleMap()
                );
                handleParameterMappingRuleForObjectType(
                        TrackedObjectType.CPI_MESSAGE_MAPPING,
                        defaultParameterMappingRules.getObjectTypeToTechnicalNameMappingRuleMap().get(TrackedObjectType.CPI_MESSAGE_MAPPING),
                        parameterMappingRules.getObjectTypeToTechnicalNameMappingRuleMap()
                );
                handleParameterMappingRuleForObjectType(
                        TrackedObjectType.CPI_MESSAGE_MAPPING,
                        defaultParameterMappingRules.getObjectTypeToDisplayedNameMappingRuleMap().get(TrackedObjectType.CPI_MESSAGE_MAPPING),
                        parameterMappingRules.getObjectTypeToDisplayedNameMappingRuleMap()
                );
            }
            // The edits above touch only the deserialized additional data, so it is serialized
            // again before the update is issued.
            landscape.serializeAdditionalData();
            landscapeDao.update(landscape, batchMode);
            numberOfUpdatedLandscapes++;
        }
        log.info("{} landscapes were updated", numberOfUpdatedLandscapes);
    }

    /**
     * Always writes objectType back into the map, even when the result is the default rule, so an
     * existing entry is replaced rather than left as it was.
     */
    private void handleParameterMappingRuleForObjectType(TrackedObjectType objectType,
                                                         ParameterMappingRule defaultParameterMappingRule,
                                                         Map<TrackedObjectType, ParameterMappingRule> parameterMappingRuleMap
    ) {
        ParameterMappingRule parameterMappingRule = handleParameterMappingRule(
                defaultParameterMappingRule,
                parameterMappingRuleMap.get(objectType)
        );
        parameterMappingRuleMap.put(objectType, parameterMappingRule);
    }

    /**
     * Keeps a stored rule only if its source value regex is non-null, and mutates and returns that
     * same instance after copying the default's object and parameter types and forcing
     * REPLACE_BY_REGEX. A missing rule, or one with a null regex, yields the default instead. For
     * example, a stored rule with a regex and another rule type comes back with its regex but with
     * rule type REPLACE_BY_REGEX. The default must be non-null whenever the stored rule has a
     * regex, since its getters are called.
     */
    private ParameterMappingRule handleParameterMappingRule(ParameterMappingRule defaultParameterMappingRule,
                                                            ParameterMappingRule parameterMappingRule) {
        if (parameterMappingRule != null && parameterMappingRule.getSourceValueRegex() != null) {
            parameterMappingRule.setObjectType(defaultParameterMappingRule.getObjectType());
            parameterMappingRule.setParameterType(defaultParameterMappingRule.getParameterType());
            parameterMappingRule.setRuleType(RuleType.REPLACE_BY_REGEX);
            return parameterMappingRule;
        }
        return defaultParameterMappingRule;
    }
}
