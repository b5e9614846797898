/*
 * Flat, serializable form of a tagging rule used for transfer between systems.
 * TaggingRuleExportMapper fills it from a TaggingRule, and TaggingRuleImportMapper turns it back
 * into a TaggingRuleRequest. Most fields copy by matching name; the ones below are converted on
 * the way.
 */
package com.garravan.irt.changetracking.taggingrule.taggingprocess.transfer.dto;

import com.garravan.irt.common.model.ctt.taggingrule.ObjectScopeCriteria;
import com.garravan.irt.common.model.ctt.taggingrule.enumeration.ConditionType;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import lombok.Getter;
import lombok.Setter;

import java.io.Serializable;
import java.util.List;

@Getter
@Setter
public class TaggingRuleDataExchange implements Serializable {

    private String tagName;
    private String displayedName;
    private String complexityRate;
    private String description;
    private TrackedObjectType objectType;
    private Platform platform;
    private ConditionType conditionType;
    private String condition;
    /**
     * Text formatted as "yyyy-MM-dd HH:mm:ss" on export, or null when the rule has no creation
     * date.
     */
    private String creationDate;
    private String createdBy;
    private boolean applyConditionToInternalPayload;
    private ObjectScopeCriteria objectScopeCriteria;
    /**
     * Agent system ids, not internal entity ids; import resolves them per organization.
     */
    private List<String> agentSystemIds;
}
