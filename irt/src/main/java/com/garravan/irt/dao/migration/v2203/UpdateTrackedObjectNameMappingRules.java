/*
 * Merges default name-mapping rules into each non-PRO landscape of an organization. For each
 * landscape it builds default rules from the landscape's platform, the configured virtual-object
 * prefix and its binary flag. A landscape without common name-mapping rules gets the defaults as
 * they stand. Otherwise each technical-name rule, each displayed-name rule for the default object
 * types, and the URL path rule are merged one by one through handleParameterMappingRule. Every
 * landscape that passes the filter is re-serialized and updated, and the count is logged.
 */
package com.garravan.irt.dao.migration.v2203;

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

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;

@Service
public class UpdateTrackedObjectNameMappingRules extends DataMigration {

    private static final Logger log = LoggerFactory.getLogger(UpdateTrackedObjectNameMappingRules.class);

    private static final String PROPERTY_NAME = "trackedObjectNameMappingRulesAreUpdated";

    private final LandscapeDao landscapeDao;

    /**
     * Taken from irt.ctt.api-mgmt.virtual-object-prefix, or "Z_" when the property is unset. It is
     * passed to every default-rule build.
     */
    private final String apiManagementVirtualObjectPrefix;

    public UpdateTrackedObjectNameMappingRules(
        PlatformTransactionManager platformTransactionManager,
        OrganizationDao organizationDao,
        PropertyDao propertyDao,
        @Value("${irt.deployment-type}") String deploymentType,
        LandscapeDao landscapeDao,
        @Value("${irt.ctt.api-mgmt.virtual-object-prefix:Z_}") String apiManagementVirtualObjectPrefix
    ) {
        super(platformTransactionManager, organizationDao, propertyDao, deploymentType);
        this.landscapeDao = landscapeDao;
        this.apiManagementVirtualObjectPrefix = apiManagementVirtualObjectPrefix;
    }

    @Override
    protected String getMigrationName() {
        return "UpdateTrackedObjectNameMappingRules";
    }

    @Override
    protected String getPropertyName() {
        return PROPERTY_NAME;
    }

    @Override
    protected void processForOrganization(String organizationId, boolean batchMode) {
        // PRO landscapes are excluded. A landscape with a null platform is kept, since
        // PRO.equals(null) is false.
        List<Landscape> landscapes = landscapeDao.searchByCriteria(LandscapeSearchCriteria.builder(organizationId).build(), batchMode).stream()
            .filter(landscape -> !Platform.PRO.equals(landscape.getPlatform()))
            .collect(Collectors.toList());
        int numberOfUpdatedLandscapes = 0;
        for (Landscape landscape : landscapes) {
            // Defaults are built fresh for each landscape because they depend on that landscape's
            // platform and binary flag. The null branch also stores this very object on the
            // landscape.
            ParameterMappingRules defaultParameterMappingRules = ParameterMappingRules.createDefaultParameterMappingRules(
                landscape.getPlatform(), apiManagementVirtualObjectPrefix, landscape.isBinary()
            );
            ParameterMappingRules parameterMappingRules = landscape.getDeserializedAdditionalData().getCommonObjectNameMappingRules();
            // With no existing rules there is nothing to merge, so the whole default object is
            // assigned.
            if (parameterMappingRules == null) {
                parameterMappingRules = defaultParameterMappingRules;
                landscape.getDeserializedAdditionalData().setCommonObjectNameMappingRules(parameterMappingRules);
            } else {
                // Only object types present in the defaults are visited. Types found only in the
                // existing map keep their rules untouched.
                for (Map.Entry<TrackedObjectType, ParameterMappingRule> entry : defaultParameterMappingRules.getObjectTypeToTechnicalNameMappingRuleMap().entrySet()) {
                    handleParameterMappingRuleForObjectType(entry.getKey(), entry.getValue(), parameterMappingRules.getObjectTypeToTechnicalNameMappingRuleMap());
                }
                for (Map.Entry<TrackedObjectType, ParameterMappingRule> entry : defaultParameterMappingRules.getObjectTypeToDisplayedNameMappingRuleMap().entrySet()) {
                    handleParameterMappingRuleForObjectType(entry.getKey(), entry.getValue(), parameterMappingRules.getObjectTypeToDisplayedNameMappingRuleMap());
                }
                // The single URL path rule follows the same merge as the per-type rules.
                handleParameterMappingRuleForUrlPathMappingRule(defaultParameterMappingRules.getUrlPathMappingRule(), parameterMappingRules);
            }
            // Every landscape is saved and counted, even one whose rules ended up unchanged.
            landscape.serializeAdditionalData();
            landscapeDao.update(landscape, batchMode);
            numberOfUpdatedLandscapes++;
        }
        log.info("{} landscapes were updated", numberOfUpdatedLandscapes);
    }

    private void handleParameterMappingRuleForObjectType(TrackedObjectType objectType,
                                                         ParameterMappingRule defaultParameterMappingRule,
                                                         Map<TrackedObjectType, ParameterMappingRule> parameterMappingRuleMap) {
        // A type missing from the existing map gives null from get, which makes the merge return
        // the default. The put below then adds that default.
        ParameterMappingRule parameterMappingRule = handleParameterMappingRule(defaultParameterMappingRule, parameterMappingRuleMap.get(objectType));
        parameterMappingRuleMap.put(objectType, parameterMappingRule);
    }

    private void handleParameterMappingRuleForUrlPathMappingRule(ParameterMappingRule defaultUrlPathMappingRule,
                                                                 ParameterMappingRules parameterMappingRules) {
        ParameterMappingRule urlPathMappingRule = handleParameterMappingRule(defaultUrlPathMappingRule, parameterMappingRules.getUrlPathMappingRule());
        parameterMappingRules.setUrlPathMappingRule(urlPathMappingRule);
    }

    /**
     * Example: an existing rule whose source regex is "abc" keeps that regex, takes its object and
     * parameter types from the default, and gets rule type REPLACE_BY_REGEX. An existing rule with
     * a null regex, or no rule at all, is dropped in favour of the default, and its other fields
     * are lost.
     */
    private ParameterMappingRule handleParameterMappingRule(ParameterMappingRule defaultParameterMappingRule,
                                                            ParameterMappingRule parameterMappingRule) {
        if (parameterMappingRule == null || parameterMappingRule.getSourceValueRegex() == null) {
            return defaultParameterMappingRule;
        }
        // The existing rule is mutated in place and returned, so the map entry or the URL rule
        // field stays the same instance.
        parameterMappingRule.setObjectType(defaultParameterMappingRule.getObjectType());
        parameterMappingRule.setParameterType(defaultParameterMappingRule.getParameterType());
        parameterMappingRule.setRuleType(RuleType.REPLACE_BY_REGEX);
        return parameterMappingRule;
    }
}
