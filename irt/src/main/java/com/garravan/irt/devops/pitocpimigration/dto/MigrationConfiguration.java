/*
 * Holds the inputs of a PI to CPI migration: PI agent ids, CPI development and production agent
 * ids, a parameter value replacement table and module replacements. The hand-written getters
 * replace the Lombok ones and create an empty list or table when the field is null, so a getter
 * never returns null and callers can add to the result in place.
 */
package com.garravan.irt.devops.pitocpimigration.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.ArrayList;
import java.util.List;

@Getter
@Setter
@ToString
public class MigrationConfiguration {

    private List<String> piAgentIds;
    private List<String> cpiDevelopmentAgentIds;
    private List<String> cpiProductionAgentIds;
    private ParameterValueReplacementTable parameterValueReplacementTable;
    private List<ModuleReplacement> moduleReplacements;

    /**
     * The Lombok setter can still store null; the next get then swaps in a fresh empty list.
     */
    public List<String> getPiAgentIds() {
        if (piAgentIds == null) {
            piAgentIds = new ArrayList<>();
        }
        return piAgentIds;
    }

    public List<String> getCpiDevelopmentAgentIds() {
        if (cpiDevelopmentAgentIds == null) {
            cpiDevelopmentAgentIds = new ArrayList<>();
        }
        return cpiDevelopmentAgentIds;
    }

    public List<String> getCpiProductionAgentIds() {
        if (cpiProductionAgentIds == null) {
            cpiProductionAgentIds = new ArrayList<>();
        }
        return cpiProductionAgentIds;
    }

    public ParameterValueReplacementTable getParameterValueReplacementTable() {
        if (parameterValueReplacementTable == null) {
            parameterValueReplacementTable = new ParameterValueReplacementTable();
        }
        return parameterValueReplacementTable;
    }

    public List<ModuleReplacement> getModuleReplacements() {
        if (moduleReplacements == null) {
            moduleReplacements = new ArrayList<>();
        }
        return moduleReplacements;
    }
}
