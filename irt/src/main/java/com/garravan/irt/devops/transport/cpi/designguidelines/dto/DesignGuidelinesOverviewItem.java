/*
 * Carries one integration flow's failed design rules, the agent's system id and a link to open
 * that flow.
 */
package com.garravan.irt.devops.transport.cpi.designguidelines.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class DesignGuidelinesOverviewItem {
    private String iflowName;
    private List<Rule> rules;
    private String agentSystemId;
    private String redirectLink;
}
