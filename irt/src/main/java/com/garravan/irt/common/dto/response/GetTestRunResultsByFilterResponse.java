/*
 * Holds an int count and a list of TestRunResult objects. Lombok generates a getter on each field,
 * setters for both fields, toString, and no-arg and all-args constructors; the count defaults to
 * 0.
 */
package com.garravan.irt.common.dto.response;

import com.garravan.irt.common.model.TestRunResult;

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
public class GetTestRunResultsByFilterResponse {

    @Getter
    private int totalCountOfTestRunResults;

    @Getter
    private List<TestRunResult> testRunResults;
}
