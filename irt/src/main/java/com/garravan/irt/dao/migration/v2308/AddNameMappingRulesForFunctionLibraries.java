/*
 * Adds or normalizes the CPI_FUNCTION_LIBRARIES entry in the technical-name and displayed-name
 * mapping rule maps of CPI landscapes in one organization. For each landscape, a default rule set
 * is built from its platform and binary flag. A landscape with no rules gets that whole set.
 * Otherwise, only the function library rule in each of the two maps is merged through
 * handleParameterMappingRuleForObjectType, which leaves the choice between the existing rule and
 * the default to handleParameterMappingRule. Each kept landscape is re-serialized and updated,
 * whether or not anything changed.
 */
package com.garravan.irt.dao.migration.v2308;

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

@Service
public class AddNameMappingRulesForFunctionLibraries extends DataMigration {

    private final static Logger log = LoggerFactory.getLogger(AddNameMappingRulesForFunctionLibraries.class);

    private final LandscapeDao landscapeDao;

    public AddNameMappingRulesForFunctionLibraries(
        PlatformTransactionManager transactionManager,
        OrganizationDao organizationDao,
        PropertyDao propertyDao,
        @Value("${irt.deployment-type}") String currentDeploymentType,
        LandscapeDao landscapeDao
    ) {
        super(transactionManager, organizationDao, propertyDao, currentDeploymentType);
        this.landscapeDao = landscapeDao;
    }

    @Override
    protected String getMigrationName() {
        // Returns a fixed name equal to the class's simple name.
        return "AddNameMappingRulesForFunctionLibraries";
    }

    private static final String PROPERTY_NAME = "nameMappingRulesForFunctionLibrariesAreAdded";

    @Override
    protected String getPropertyName() {
        return PROPERTY_NAME;
    }

    @Override
    protected void processForOrganization(String organizationId, boolean batchMode) {
        // Binary landscapes are only processed when they belong to a composite landscape
        List<Landscape> landscapes = landscapeDao.searchByCriteria(
            LandscapeSearchCriteria.builder(organizationId)
                .platforms(Collections.singletonList(Platform.CPI))
                .build(),
            batchMode
        ).stream().filter(landscape -> !landscape.isBinary() ||
            (landscape.isBinary() && StringUtils.isNoneBlank(landscape.getCompositeLandscapeId()))
        ).collect(Collectors.toList());

        int numberOfUpdatedLandscapes = 0;
        for (Landscape landscape : landscapes) {
            // Built per landscape because the defaults depend on that landscape's binary flag.
            ParameterMappingRules defaultParameterMappingRules = ParameterMappingRules.createDefaultParameterMappingRules(
                landscape.getPlatform(), null, landscape.isBinary()
            );
            ParameterMappingRules parameterMappingRules = landscape
                .getDeserializedAdditionalData()
                .getCommonObjectNameMappingRules();
            // Null rules are replaced by the full default set, the same set the else branch takes
            // its function library rules from.
            if (parameterMappingRules == null) {
                parameterMappingRules = defaultParameterMappingRules;
                landscape.getDeserializedAdditionalData().setCommonObjectNameMappingRules(parameterMappingRules);
            } else {
                // Runs once for the technical-name map and once for the displayed-name map, each
                // time with the default rule from the matching default map.
                handleParameterMappingRuleForObjectType(
                    TrackedObjectType.CPI_FUNCTION_LIBRARIES,
                    defaultParameterMappingRules.getObjectTypeToTechnicalNameMappingRuleMap().get(TrackedObjectType.CPI_FUNCTION_LIBRARIES),
                    parameterMappingRules.getObjectTypeToTechnicalNameMappingRuleMap()
                );
                handleParameterMappingRuleForObjectType(
                    TrackedObjectType.CPI_FUNCTION_LIBRARIES,
                    defaultParameterMappingRules.getObjectTypeToDisplayedNameMappingRuleMap().get(TrackedObjectType.CPI_FUNCTION_LIBRARIES),
                    parameterMappingRules.getObjectTypeToDisplayedNameMappingRuleMap()
                );
            }

            landscape.serializeAdditionalData();
            landscapeDao.update(landscape, batchMode);
            numberOfUpdatedLandscapes++;
        }
        log.info("{} landscapes were updated", numberOfUpdatedLandscapes);
    }

    /**
     * Looks up the current rule for objectType, picks the result and writes it back, so the map
     * gets an entry for that type even if it had none before.
     */
    private void handleParameterMappingRuleForObjectType(
        TrackedObjectType objectType,
        ParameterMappingRule defaultParameterMappingRule,
        Map<TrackedObjectType, ParameterMappingRule> parameterMappingRuleMap
    ) {
        ParameterMappingRule parameterMappingRule = handleParameterMappingRule(defaultParameterMappingRule, parameterMappingRuleMap.get(objectType));
        parameterMappingRuleMap.put(objectType, parameterMappingRule);
    }

    /**
     * Keeps an existing rule only if it has a source regex. In that case its object type and
     * parameter type are copied from the default, its rule type is forced to REPLACE_BY_REGEX, and
     * its other fields are left as they are. Example: an existing rule with regex "(.*)" is kept
     * and retyped, while a missing rule or one with a null regex is replaced by the default.
     */
    private ParameterMappingRule handleParameterMappingRule(
        ParameterMappingRule defaultParameterMappingRule,
        ParameterMappingRule parameterMappingRule
    ) {
        if (parameterMappingRule != null && parameterMappingRule.getSourceValueRegex() != null) {
            parameterMappingRule.setObjectType(defaultParameterMappingRule.getObjectType());
            parameterMappingRule.setParameterType(defaultParameterMappingRule.getParameterType());
            parameterMappingRule.setRuleType(RuleType.REPLACE_BY_REGEX);
            return parameterMappingRule;
        } else {
            return defaultParameterMappingRule;
        }
    }

}
