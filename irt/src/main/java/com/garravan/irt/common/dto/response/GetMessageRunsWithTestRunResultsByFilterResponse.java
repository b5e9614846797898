/*
 * Holds an int count and a list of MessageRun objects, with Lombok accessors and constructors. The
 * count is named for test run results while the list holds message runs, so nothing here ties the
 * count to the list's size.
 */
package com.garravan.irt.common.dto.response;

import com.garravan.irt.common.model.MessageRun;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@ToString
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class GetMessageRunsWithTestRunResultsByFilterResponse {

    @Getter
    private int totalCountOfTestRunResults;

    @Getter
    private List<MessageRun> messageRuns;
}
