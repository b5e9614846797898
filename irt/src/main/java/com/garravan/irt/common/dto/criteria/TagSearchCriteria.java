/*
 * Holds tag filters for one organization: a list of tag ids, a name, a nullable technical flag and
 * a scope. The organization id is passed up to the parent constructor. Instances come from either
 * constructor, from builder(organizationId), or as a copy of another instance.
 */
package com.garravan.irt.common.dto.criteria;

import com.garravan.irt.common.model.ctt.tag.TagScope;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.List;

@Getter
@Setter
@ToString
public class TagSearchCriteria extends AbstractEntitySearchCriteria {

    private List<String> tagIds;
    private String name;
    private Boolean technical;
    private TagScope tagScope;

    public TagSearchCriteria(String organizationId) {
        super(organizationId);
    }

    /**
     * Lombok generates hiddenBuilder() and toBuilder() from this constructor, and toBuilder()
     * returns a builder preset with every current value.
     */
    @Builder(builderClassName = "TagSearchCriteriaBuilder", builderMethodName = "hiddenBuilder", toBuilder = true)
    public TagSearchCriteria(String organizationId, List<String> tagIds, String name, Boolean technical, TagScope tagScope) {
        super(organizationId);
        this.tagIds = tagIds;
        this.name = name;
        this.technical = technical;
        this.tagScope = tagScope;
    }

    /**
     * Starts from hiddenBuilder() with the organization id already set, and every other field
     * stays null unless it is chained.
     */
    public static TagSearchCriteriaBuilder builder(String organizationId) {
        return TagSearchCriteria.hiddenBuilder()
            .organizationId(organizationId);
    }

    /**
     * This is a shallow copy: the new object shares the old tagIds list, so changing that list
     * changes both objects.
     */
    public static TagSearchCriteria copyTagSearchCriteria(TagSearchCriteria oldTagSearchCriteria) {
        return new TagSearchCriteria(
            oldTagSearchCriteria.getOrganizationId(),
            oldTagSearchCriteria.getTagIds(),
            oldTagSearchCriteria.getName(),
            oldTagSearchCriteria.getTechnical(),
            oldTagSearchCriteria.getTagScope()
        );
    }
}
