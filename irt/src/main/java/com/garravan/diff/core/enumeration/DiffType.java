package com.garravan.diff.core.enumeration;

/**
 * How a line or a group of lines of a compared payload differs from the other payload.
 */
public enum DiffType {
    /**
     * The same in both payloads.
     */
    NONE,
    /**
     * Only in the new (actual) payload.
     */
    CREATED,
    /**
     * Only in the old (expected) payload.
     */
    DELETED,
    /**
     * In both payloads, with different content.
     */
    CHANGED
}
