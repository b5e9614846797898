/*
 * Serializable holder for a started tagging process identifier, filled either through the
 * one-argument constructor or through the no-argument constructor plus the generated setter.
 */
package com.garravan.irt.changetracking.taggingrule.taggingprocess.api.dto;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@ToString
@Setter
@Getter
public class StartTaggingProcessResult implements Serializable {
    private String taggingProcessId;

    public StartTaggingProcessResult() {

    }

    public StartTaggingProcessResult(String taggingProcessId) {
        this.taggingProcessId = taggingProcessId;
    }
}
