/*
 * Requests a comparison result using a test run id, a test run result id and a flag that starts
 * false.
 */
package com.garravan.irt.common.dto.request;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class GetCompareResultRequest {

    private String testRunId;

    private String testRunResultId;

    private boolean fromTestRun = false;

}
