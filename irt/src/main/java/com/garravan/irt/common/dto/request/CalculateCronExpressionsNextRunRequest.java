/*
 * Bundles four cron expression strings, for polling, synchronization, monitored message polling
 * and partial test case running, to compute next runs.
 */
package com.garravan.irt.common.dto.request;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class CalculateCronExpressionsNextRunRequest {

    private String pollingCronExpression;
    private String synchronizationCronExpression;
    private String monitoredMessagesPollingCronExpression;
    private String partialTestCaseRunningCronExpression;
}
