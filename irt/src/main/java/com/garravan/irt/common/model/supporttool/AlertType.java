/*
 * Names the alert kinds, groups them into PRO, CPI standard, CPI metric and API management
 * families, and maps each family to a Platform.
 */
package com.garravan.irt.common.model.supporttool;

import com.garravan.irt.common.model.enumeration.Platform;

public enum AlertType {

    PRO_MESSAGE_ALERT,
    PRO_SCENARIO_ALERT,
    CPI_MESSAGE_ALERT,
    CPI_METRIC_ALERT,
    CPI_SCENARIO_ALERT,
    API_MGMT_ALERT;

    public boolean isProAlert() {
        return this.equals(AlertType.PRO_MESSAGE_ALERT) || this.equals(AlertType.PRO_SCENARIO_ALERT);
    }

    public boolean isCpiStandardAlert() {
        return this.equals(AlertType.CPI_MESSAGE_ALERT) || this.equals(AlertType.CPI_SCENARIO_ALERT);
    }

    public boolean isApiManagementAlert() {
        return this.equals(AlertType.API_MGMT_ALERT);
    }

    public boolean isCpiMetricAlert() {
        return this.equals(AlertType.CPI_METRIC_ALERT);
    }

    /**
     * Each constant passes exactly one of the four checks, so both CPI families give CPI and the
     * exception is reached only by a constant that no check covers.
     */
    public Platform getPlatform() {
        if (isProAlert()) {
            return Platform.PRO;
        } else if (isCpiStandardAlert()) {
            return Platform.CPI;
        } else if (isApiManagementAlert()) {
            return Platform.API_MANAGEMENT;
        } else if (isCpiMetricAlert()) {
            return Platform.CPI;
        } else {
            throw new IllegalStateException("Couldn't determine alert platform");
        }
    }
}
