/*
 * Assigns a scope to each technical tag of an organization, chosen by how that tag is used.
 * processForOrganization loads the organization's technical tags and the set of tag ids referenced
 * by its tagging rules. Each tag then goes to updateTechnicalTagScopeIfNotDefined with one of
 * three scopes: LANDSCAPE_ENVIRONMENT when its description equals a fixed text, TAGGING_RULE when
 * some rule points at it, and NAMING_VALIDATION_RULE otherwise.
 */
package com.garravan.irt.dao.migration.v2402;

import com.garravan.irt.common.dto.criteria.TagSearchCriteria;
import com.garravan.irt.common.dto.criteria.TaggingRuleSearchCriteria;
import com.garravan.irt.common.model.Tag;
import com.garravan.irt.common.model.ctt.tag.TagScope;
import com.garravan.irt.common.model.ctt.taggingrule.TaggingRule;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.daowrapper.TagDao;
import com.garravan.irt.dao.daowrapper.TaggingRuleDao;
import com.garravan.irt.dao.migration.DataMigration;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;

@Service
public class InitializeTagScopeForExistingTechnicalTags extends DataMigration {

    private static final Logger log = LoggerFactory.getLogger(InitializeTagScopeForExistingTechnicalTags.class);
    /**
     * Property key returned to the base class through getPropertyName.
     */
    private static final String PROPERTY_NAME = "tagScopeForExistingTechnicalTagsIsInitialized";

    private final TagDao tagDao;
    private final TaggingRuleDao taggingRuleDao;

    public InitializeTagScopeForExistingTechnicalTags(
            PlatformTransactionManager platformTransactionManager,
            OrganizationDao organizationDao,
            PropertyDao propertyDao,
            @Value("${irt.deployment-type}") String deploymentType,
            TagDao tagDao,
            TaggingRuleDao taggingRuleDao
    ) {
        super(platformTransactionManager, organizationDao, propertyDao, deploymentType);
        this.tagDao = tagDao;
        this.taggingRuleDao = taggingRuleDao;
    }

    @Override
    protected String getPropertyName() {
        return PROPERTY_NAME;
    }

    @Override
    protected void processForOrganization(String organizationId, boolean batchMode) {
        // Limits the search to this organization's tags whose technical flag is true.
        TagSearchCriteria technicalTagSearchCriteria = TagSearchCriteria
                .builder(organizationId)
                .technical(true)
                .build();
        List<Tag> technicalTags = tagDao.searchByCriteria(technicalTagSearchCriteria, batchMode);
        // Collected into a Set so the per-tag membership test is a hash lookup; several rules
        // pointing at one tag collapse to one entry.
        Set<String> tagIdsOfTaggingRules = taggingRuleDao.searchByCriteria(new TaggingRuleSearchCriteria(organizationId), batchMode)
                .stream()
                .map(TaggingRule::getTagId)
                .collect(Collectors.toSet());
        technicalTags.forEach(technicalTag -> {
            // Checked first, so a landscape tag that is also referenced by a rule gets
            // LANDSCAPE_ENVIRONMENT. Calling equals on the literal keeps a null description from
            // throwing.
            if ("Landscape-item technical tag".equals(technicalTag.getDescription())) {
                tagDao.updateTechnicalTagScopeIfNotDefined(technicalTag.getId(), TagScope.LANDSCAPE_ENVIRONMENT, batchMode);
            } else if (tagIdsOfTaggingRules.contains(technicalTag.getId())) {
                // For example, a technical tag with another description whose id appears on any of
                // the organization's tagging rules gets TAGGING_RULE.
                tagDao.updateTechnicalTagScopeIfNotDefined(technicalTag.getId(), TagScope.TAGGING_RULE, batchMode);
            } else {
                // Fallback for every technical tag that is neither the landscape kind nor
                // referenced by a tagging rule.
                tagDao.updateTechnicalTagScopeIfNotDefined(technicalTag.getId(), TagScope.NAMING_VALIDATION_RULE, batchMode);
            }
        });
    }
}
