/*
 * Holds the outcome of tagging tracked objects against naming convention rules; it is built
 * through Lombok's builder, then read or replaced through getters and setters.
 */
package com.garravan.irt.devops.namingvalidation.domain;

import com.garravan.irt.common.model.ctt.TrackedObjectShortInfo;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@Setter
@Getter
@ToString
@Builder
public class NamingConventionRulesTaggingAsyncResult {

    private Map<String, List<TrackedObjectShortInfo>> tagNameToTrackedObjectsShortInfos;
    /**
     * Each value is a ConcurrentLinkedQueue, so several threads can append tag ids to one group's
     * queue without extra locking.
     */
    private Map<String, ConcurrentLinkedQueue<String>> groupIdToNamingConventionRuleTagId;
    private List<TrackedObjectShortInfo> untaggedTrackedObjects;
    private String nonBlockingValidationWarningRelatedToMultipleTagsPerObject;
}
