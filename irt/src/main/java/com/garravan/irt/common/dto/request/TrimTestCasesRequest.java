/*
 * Request listing test case ids and an int count of kept messages, which is 0 when unset.
 */
package com.garravan.irt.common.dto.request;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.List;

@ToString
@Getter
@Setter
public class TrimTestCasesRequest {

    private List<String> testCaseIds;

    private int countOfKeptMessages;
}
