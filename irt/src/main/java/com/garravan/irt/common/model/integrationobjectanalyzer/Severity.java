/*
 * Four severity levels; validation results default to INFORMATION.
 */
package com.garravan.irt.common.model.integrationobjectanalyzer;

public enum Severity {
    SUCCESS,
    WARNING,
    ERROR,
    INFORMATION
}
