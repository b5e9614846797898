/*
 * Pairs an agent system mapping with a test system mapping as two strings.
 */
package com.garravan.irt.common.model;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class PossibleScenarioMapping {

    private String agentSystemMapping;
    private String testSystemMapping;

}
