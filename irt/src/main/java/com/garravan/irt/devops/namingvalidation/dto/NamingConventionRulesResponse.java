/*
 * Base response DTO holding tracked objects that have no tag, per-tag object counts and a
 * non-blocking warning text. @SuperBuilder lets subclasses such as
 * ExistingNamingConventionRulesResponse build these fields together with their own.
 */
package com.garravan.irt.devops.namingvalidation.dto;

import com.garravan.irt.common.model.ctt.TrackedObjectShortInfo;
import com.garravan.irt.common.model.devops.namingvalidation.NamingConventionRuleTagWithObjectsCount;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

@SuperBuilder
@Setter
@Getter
public class NamingConventionRulesResponse {
    private List<TrackedObjectShortInfo> untaggedTrackedObjects;
    private List<NamingConventionRuleTagWithObjectsCount> namingConventionRuleTagsWithObjectsCount;
    private String nonBlockingValidationWarningRelatedToMultipleTagsPerObject;
}
