/*
 * Chooses whether the listed run steps are left out or kept.
 */
package com.garravan.irt.common.model.enumeration;

public enum RunStepsSelectionStrategy {

    EXCLUDE_RUN_STEPS,
    INCLUDE_RUN_STEPS

}
