/*
 * Two-constant enum classifying a split; it carries no behaviour.
 */
package com.garravan.irt.devops.pitocpimigration.conversion.handler.dto;

public enum SplitType {
    RECEIVER_SPLIT, INTERFACE_SPLIT
}
