/*
 * Lists the test run ids to rerun. Changelist activation is on by default and updating channels
 * with passwords is off, alongside the integration object ids that have passwords.
 */
package com.garravan.irt.common.dto.request;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Setter
@Getter
@ToString
public class RerunTestCaseRequest {

    private List<String> testRunIds;

    private boolean activateChangeList = true;

    private boolean updateChannelsWithPassword;

    private List<String> integrationObjectIdsWithPassword;

}
