/*
 * Lists the three profile kinds a migration can use.
 */
package com.garravan.irt.devops.pitocpimigration.dto;

public enum ProfileType {

    SINGLE_PROCESS,
    LOCAL_PROCESSES,
    B2B_SCENARIO
}
