/*
 * Pairs a report title with its list of rows. Both start null and change only through the setters,
 * which keep the list by reference.
 */
package com.garravan.irt.devops.landscape.configparamsreport.domain;

import java.util.List;

public class ConfigParamsReport {

    private String reportTitle;

    /**
     * Rows keep whatever order the setter's caller gave them, because no sorting happens here.
     */
    private List<ConfigParamsReportRow> configParamsReportRows;

    public String getReportTitle() {
        return reportTitle;
    }

    public List<ConfigParamsReportRow> getConfigParamsReportRows() {
        return configParamsReportRows;
    }

    public void setReportTitle(String reportTitle) {
        this.reportTitle = reportTitle;
    }

    public void setConfigParamsReportRows(List<ConfigParamsReportRow> configParamsReportRows) {
        this.configParamsReportRows = configParamsReportRows;
    }
}
