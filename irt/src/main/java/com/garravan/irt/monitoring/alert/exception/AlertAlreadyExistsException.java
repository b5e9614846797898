/*
 * Unchecked exception with no message, cause or fields; its type alone signals the condition.
 */
package com.garravan.irt.monitoring.alert.exception;

public class AlertAlreadyExistsException extends RuntimeException {
}
