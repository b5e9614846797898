/*
 * Holds one tagging task's outcome: a success flag, the message of an exception that ended the
 * task, and the already tagged objects found as duplicates.
 */
package com.garravan.irt.devops.namingvalidation.domain;

import com.garravan.irt.common.model.ctt.TrackedObjectShortInfo;

import java.util.HashSet;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class NamingConventionRulesTaggingProcessorResult {

    private boolean taggingCompletedWithoutError;
    private String errorMessage;
    private Set<TrackedObjectShortInfo> alreadyTaggedObjects;

    public NamingConventionRulesTaggingProcessorResult(boolean taggingCompletedWithoutError) {
        this.taggingCompletedWithoutError = taggingCompletedWithoutError;
        // Starts as an empty set, so callers can stream it without a null check.
        this.alreadyTaggedObjects = new HashSet<>();
    }

    public void addAlreadyTaggedObject(TrackedObjectShortInfo alreadyTaggedObject) {
        getAlreadyTaggedObjects().add(alreadyTaggedObject);
    }
}
