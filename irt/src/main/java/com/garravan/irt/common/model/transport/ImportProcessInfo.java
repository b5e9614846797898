/*
 * Tracks one import process by id. Calls to start and finish set their flag, stamp the current
 * time and return the same instance, so calls can be chained.
 */
package com.garravan.irt.common.model.transport;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;
import java.util.Date;

@Getter
@Setter
@EqualsAndHashCode
@NoArgsConstructor
@AllArgsConstructor
public class ImportProcessInfo implements Serializable {

    private String processId;
    private boolean started;
    private boolean finished;
    private Date startDate;
    private Date endDate;

    public ImportProcessInfo(String processId) {
        this.processId = processId;
    }

    public ImportProcessInfo init(String processId) {
        // Returns a new instance with only the id set and leaves the receiver untouched.
        return new ImportProcessInfo(processId);
    }

    public ImportProcessInfo start() {
        // Does not check whether the process has already started, so a second call overwrites
        // startDate.
        this.started = true;
        this.startDate = new Date();
        return this;
    }

    public ImportProcessInfo finish() {
        // Does not require start to have been called, so finished can be true while started is
        // false.
        this.finished = true;
        this.endDate = new Date();
        return this;
    }
}
