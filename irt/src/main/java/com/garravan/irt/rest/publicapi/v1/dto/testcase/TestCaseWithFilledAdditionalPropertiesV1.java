/*
 * Extends the base test case form with count and last-run fields; Lombok's toString prints only
 * these five, not the inherited fields.
 */
package com.garravan.irt.rest.publicapi.v1.dto.testcase;

import com.garravan.irt.common.model.enumeration.ResultStatus;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class TestCaseWithFilledAdditionalPropertiesV1 extends TestCaseV1 {

    private int receivedInboundCount;

    private int receivedOutboundCount;

    private int testRunsCount;

    private ResultStatus lastTestRunStatus;

    private int lastTestRunDuration;

}
