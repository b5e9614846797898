/*
 * Lists the phases and final outcomes a tagging process can record.
 */
package com.garravan.irt.changetracking.taggingrule.taggingprocess.domain;

public enum TaggingProcessStage {

    INITIAL_SYNCHRONIZATION,
    TAGGING_OBJECTS,
    COMPLETED,
    FAILED,
}
