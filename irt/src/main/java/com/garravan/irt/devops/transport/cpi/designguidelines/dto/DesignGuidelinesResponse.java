/*
 * Wraps the flows with failed rules together with labels of the form "name (system)" for flows
 * whose check failed.
 */
package com.garravan.irt.devops.transport.cpi.designguidelines.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
public class DesignGuidelinesResponse {
    private List<DesignGuidelinesOverviewItem> designGuidelinesOverviewItems;
    private List<String> failedIFlowNamesWithAgents;
}
