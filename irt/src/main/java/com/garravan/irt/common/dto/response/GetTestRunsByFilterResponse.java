/*
 * Holds an int count and a list of TestRun objects. Lombok generates a getter on each field,
 * setters for both fields, toString, and no-arg and all-args constructors; the count defaults to
 * 0.
 */
package com.garravan.irt.common.dto.response;

import com.garravan.irt.common.model.TestRun;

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
public class GetTestRunsByFilterResponse {

    @Getter
    private int totalCountOfTestRuns;

    @Getter
    private List<TestRun> testRuns;
}
