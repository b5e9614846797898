/*
 * The kinds of converted resource that each result reports through getType.
 */
package com.garravan.irt.devops.pitocpimigration.resourceconversion;

public enum ResourceType {
    MESSAGE_MAPPING,
    JAVA_PROGRAM,
    XSL_PROGRAM,
    IMPORTED_ARCHIVE
}
