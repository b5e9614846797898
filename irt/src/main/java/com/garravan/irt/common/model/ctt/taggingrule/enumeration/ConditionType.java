/*
 * Names the two condition kinds a tagging rule can use: XPATH and REGEX.
 */
package com.garravan.irt.common.model.ctt.taggingrule.enumeration;

public enum ConditionType {
    XPATH, REGEX
}
