/*
 * Lists the content formats a file can be classified as.
 */
package com.garravan.diff.core.enumeration;

public enum FileType {
    XML,
    EDIFACT,
    X12,
    TRADACOMS,
    TEXT,
    JSON,
    BINARY;
}
