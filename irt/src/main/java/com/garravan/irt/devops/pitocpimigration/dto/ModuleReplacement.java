/*
 * Pairs a PI module name with the CPI script resource that replaces it.
 */
package com.garravan.irt.devops.pitocpimigration.dto;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class ModuleReplacement {

    private String moduleName;
    private CpiScriptResource cpiScript;

    /**
     * Immutable key whose Lombok equals and hashCode use both fields, so one module name under two
     * agent systems makes two distinct keys.
     */
    @Getter
    @EqualsAndHashCode
    @AllArgsConstructor
    public static class Key {

        private final String moduleName;
        private final String cpiAgentSystemId;
    }
}
