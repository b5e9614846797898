/*
 * Persistence interface for TaggingRule records: lookup by id with an organization id, criteria
 * search, and void insert, update and delete by id alone.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.TaggingRuleSearchCriteria;
import com.garravan.irt.common.model.ctt.taggingrule.TaggingRule;

import java.util.List;

public interface TaggingRuleMapper {

    /**
     * Returns null when no row matches both arguments.
     */
    TaggingRule selectTaggingRuleById(String id, String organizationId);

    List<TaggingRule> searchByCriteria(TaggingRuleSearchCriteria taggingRuleSearchCriteria);

    void insert(TaggingRule taggingRule);

    void update(TaggingRule taggingRule);

    void delete(String id);
}
