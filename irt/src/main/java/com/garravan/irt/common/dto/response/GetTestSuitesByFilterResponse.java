/*
 * Carries a list of TestingTemplate objects plus an Integer count that is set on its own, so
 * nothing ties it to the list's size; Lombok generates accessors, toString and both constructors.
 */
package com.garravan.irt.common.dto.response;

import com.garravan.irt.common.model.TestingTemplate;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@AllArgsConstructor
@NoArgsConstructor
public class GetTestSuitesByFilterResponse {

    private Integer totalCountOfTestSuites;
    private List<TestingTemplate> testSuites;

}
