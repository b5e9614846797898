package com.garravan.irt.common.model.ctt.taggingrule;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The last tagging process of a tagging rule: its request id, when it started and finished, its
 * result, and how many objects carry the rule's tag afterwards.
 */
@Data
@NoArgsConstructor
public class TaggingProcessInfo implements Serializable {

    private String requestId;
    private boolean started;
    private boolean finished;
    private Date startDate;
    private Date endDate;
    private String result;
    private Long taggedObjectsCount;

    /**
     * Begins a new process: the finish state, result and count of the previous one are cleared.
     */
    public TaggingProcessInfo start(String requestId) {
        this.requestId = requestId;
        this.started = true;
        this.startDate = new Date();
        this.finished = false;
        this.endDate = null;
        this.result = null;
        this.taggedObjectsCount = null;
        return this;
    }

    public TaggingProcessInfo finish() {
        this.finished = true;
        this.endDate = new Date();
        return this;
    }
}
