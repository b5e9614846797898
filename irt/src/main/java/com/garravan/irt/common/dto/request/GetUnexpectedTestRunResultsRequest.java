/*
 * Holds a test run id and a group id as mutable Lombok bean properties.
 */
package com.garravan.irt.common.dto.request;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class GetUnexpectedTestRunResultsRequest {
    private String testRunId;
    private String groupId;
}
