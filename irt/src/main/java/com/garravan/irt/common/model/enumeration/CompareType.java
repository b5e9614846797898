/*
 * Lists the comparison modes: AUTO plus text, XML, EDIFACT, X12, TRADACOMS, JSON and binary.
 */
package com.garravan.irt.common.model.enumeration;

public enum CompareType {
    AUTO, TEXT, XML, EDIFACT, X12, TRADACOMS, JSON, BINARY
}
