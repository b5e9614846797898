/*
 * Progress record for one tagging run. The start request's request id and organization id are
 * passed to the parent progress type, and the record keeps the full start request plus a mutable
 * current stage.
 */
package com.garravan.irt.changetracking.taggingrule.taggingprocess.domain;

import com.garravan.irt.common.progress.AbstractProgressResult;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Getter
@Setter
@ToString(callSuper = true)
public class TaggingProcess extends AbstractProgressResult {

    private static final Logger log = LoggerFactory.getLogger(TaggingProcess.class);

    private final StartTaggingProcessRequest startTaggingProcessRequest;
    /**
     * Stays null until a setter call, because the constructor does not assign it.
     */
    private TaggingProcessStage stage;

    public TaggingProcess(StartTaggingProcessRequest startTaggingProcessRequest) {
        super(startTaggingProcessRequest.getRequestId(), startTaggingProcessRequest.getOrganizationId());
        this.startTaggingProcessRequest = startTaggingProcessRequest;
    }

}
