/*
 * Holds one built report: the agent system id, the file name to give the report, and its CSV
 * content as raw bytes.
 */
package com.garravan.irt.testing.piscenariopreparation.report.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@ToString
@Getter
@Setter
@AllArgsConstructor
public class ModuleManagementReport {

    private String agentSystemId;
    private String reportFileName;
    private byte[] csvReport;
}
