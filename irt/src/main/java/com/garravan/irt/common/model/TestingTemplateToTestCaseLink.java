/*
 * Links one testing template to one test case by id; equality ignores inherited fields.
 */
package com.garravan.irt.common.model;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper = false)
@ToString
public class TestingTemplateToTestCaseLink extends AbstractEntity {

    private String testingTemplateId;
    private String testCaseId;

}
