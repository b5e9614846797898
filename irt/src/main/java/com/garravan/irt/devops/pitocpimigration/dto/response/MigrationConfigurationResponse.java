/*
 * Mutable holder grouping agents split into PI, CPI development and CPI production lists, plus a
 * parameter value replacement table and module replacements; Lombok supplies accessors and
 * toString.
 */
package com.garravan.irt.devops.pitocpimigration.dto.response;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.devops.pitocpimigration.dto.ModuleReplacement;
import com.garravan.irt.devops.pitocpimigration.dto.ParameterValueReplacementTable;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.ArrayList;
import java.util.List;

@Getter
@Setter
@ToString
public class MigrationConfigurationResponse {

    /**
     * The agent lists and module replacements start empty, so their getters return non-null until
     * a setter swaps them; the replacement table starts null.
     */
    private List<Agent> piAgents = new ArrayList<>();
    private List<Agent> cpiDevelopmentAgents = new ArrayList<>();
    private List<Agent> cpiProductionAgents = new ArrayList<>();
    private ParameterValueReplacementTable parameterValueReplacementTable;
    private List<ModuleReplacement> moduleReplacements = new ArrayList<>();
}
