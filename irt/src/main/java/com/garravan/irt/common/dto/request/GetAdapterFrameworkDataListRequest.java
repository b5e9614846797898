/*
 * Identifies adapter framework data to list by test run result id, agent id and afdId.
 */
package com.garravan.irt.common.dto.request;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class GetAdapterFrameworkDataListRequest {

    private String testRunResultId;

    private String agentId;

    private String afdId;
}
