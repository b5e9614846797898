/*
 * Wraps the report rows in one list that can hold any subclass of the abstract row.
 */
package com.garravan.irt.devops.transport.transportconfiguration.configparamsreport.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@AllArgsConstructor
@Getter
public class TransportConfigurationPropertiesReportDto implements Serializable {

    private List<AbstractReportRowDto> reportRows;

    /**
     * Replaces a null list with a stored empty one, so callers never get null and their additions
     * are kept.
     */
    public List<AbstractReportRowDto> getReportRows() {
        if (reportRows == null) {
            reportRows = new ArrayList<>();
        }
        return reportRows;
    }
}
