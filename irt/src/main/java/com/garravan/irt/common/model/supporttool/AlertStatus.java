package com.garravan.irt.common.model.supporttool;

/**
 * Alert status
 */
public enum AlertStatus {

    /**
     * When alert is just created that means the actual error still exists in the System
     */
    NEW,

    /**
     * When the alert has a new status to try to correct the failed record, the alert is in-process
     */
    HANDLED,

    /**
     * When the alert for the failed record is closed manually and in the case of a retry, this alert is left in the waiting status until the actual status of the run is retrieved
     */
    WAITING,

    /**
     * When an alert is reprocessed successfully it is marked in Done status
     */
    DONE,

    /**
     * Has no description unlike the other statuses; it is not one of the lifecycle steps above.
     */
    DEFAULT
}
