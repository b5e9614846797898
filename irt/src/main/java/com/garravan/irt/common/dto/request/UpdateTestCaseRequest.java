/*
 * Carries a test run id, a list of result ids and a deleteAllOldMessages flag, with
 * Lombok-generated accessors.
 */
package com.garravan.irt.common.dto.request;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.List;

@Getter
@Setter
@ToString
public class UpdateTestCaseRequest {

    private String testRunId;
    private List<String> testRunResultIds;
    private boolean deleteAllOldMessages;

}
