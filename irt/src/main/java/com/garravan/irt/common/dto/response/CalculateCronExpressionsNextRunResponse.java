/*
 * Bundles the next run time of four scheduled jobs (polling, synchronization, monitored-message
 * polling and partial test-case running), each as a string, with Lombok-generated value equality.
 */
package com.garravan.irt.common.dto.response;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Setter
@Getter
@ToString
@EqualsAndHashCode
@NoArgsConstructor
@AllArgsConstructor
public class CalculateCronExpressionsNextRunResponse {

    private String pollingNextRun;

    private String synchronizationNextRun;

    private String monitoredMessagesPollingNextRun;

    private String partialTestCaseRunningNextRun;
}
