/*
 * Immutable record of one migration log message with its type and stage, every field set once in
 * the constructor.
 */
package com.garravan.irt.devops.pitocpimigration.logging;

import lombok.Getter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

@Getter
@ToString
@Slf4j
public class MigrationLogDataEntry {

    private final MigrationLogType type;
    private final MigrationLogStage stage;
    private final String message;
    /**
     * Free text naming what the message concerns; FunctionBuilder passes its full script name
     * here.
     */
    private final String relatedToObjects;

    public MigrationLogDataEntry(final MigrationLogType type, final MigrationLogStage stage, final String message, final String relatedToObjects) {
        this.type = type;
        this.stage = stage;
        this.message = message;
        this.relatedToObjects = relatedToObjects;
    }
}
