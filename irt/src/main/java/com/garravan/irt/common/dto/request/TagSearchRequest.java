/*
 * Mutable request bean of three boolean flags and an agent ID set; Lombok generates accessors and
 * toString.
 */
package com.garravan.irt.common.dto.request;

import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Setter
@Getter
@ToString
public class TagSearchRequest {

    private boolean allTechnicalIncluded;
    private boolean initTagsRelatedToTaggingRules;
    private boolean allNonTechnicalIncluded;
    /**
     * Null unless set, while the boolean flags above default to false.
     */
    private Set<String> agentIdsOfTaggingRules;
}
