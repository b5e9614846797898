/*
 * Declares the single entry point that takes a tagging request and returns a result carrying the
 * started tagging process identifier.
 */
package com.garravan.irt.changetracking.taggingrule.taggingprocess.api;

import com.garravan.irt.changetracking.taggingrule.taggingprocess.api.dto.StartTaggingProcessResult;
import com.garravan.irt.changetracking.taggingrule.taggingprocess.api.dto.TaggingRequest;

public interface TaggingProcessApi {

    StartTaggingProcessResult tagObjects(TaggingRequest taggingRequest);

}
