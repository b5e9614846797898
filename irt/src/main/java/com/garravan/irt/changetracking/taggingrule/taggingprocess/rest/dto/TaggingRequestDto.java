/*
 * Request body of the tagging POST: the ids of the tagging rules to run and a flag to skip the
 * initial synchronization. If the flag is never set it stays at the primitive default false, and
 * if the id list is never set it stays null.
 */
package com.garravan.irt.changetracking.taggingrule.taggingprocess.rest.dto;

import java.io.Serializable;
import java.util.List;

public class TaggingRequestDto implements Serializable {

    private List<String> taggingRuleIds;
    private boolean skipInitialSynchronization;

    public List<String> getTaggingRuleIds() {
        return taggingRuleIds;
    }

    public boolean isSkipInitialSynchronization() {
        return skipInitialSynchronization;
    }

    public void setTaggingRuleIds(final List<String> taggingRuleIds) {
        this.taggingRuleIds = taggingRuleIds;
    }

    public void setSkipInitialSynchronization(final boolean skipInitialSynchronization) {
        this.skipInitialSynchronization = skipInitialSynchronization;
    }
}
