/*
 * Two report kinds: an Excel report and a bundled CSV report.
 */
package com.garravan.irt.common.model.enumeration;

public enum TestingReportType {

    EXCEL_REPORT,

    BUNDLED_CSV_REPORT,

}
