/*
 * Two-constant enum classifying an external call; it carries no behaviour.
 */
package com.garravan.irt.devops.pitocpimigration.conversion.handler.dto;

public enum ExternalCallType {
    REQUEST_REPLY, SEND
}
