/*
 * Mutable request for a testing template: an id, a title, ordered test case ids, and three
 * switches for scheduling, email notification and use of default test systems.
 */
package com.garravan.irt.common.dto.request;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.List;

@Getter
@Setter
@ToString
public class CreateOrUpdateTestingTemplateRequest {

    private String testingTemplateId;
    private String title;
    private List<String> testCaseIds;
    private boolean scheduled;
    private boolean emailNotification;
    private boolean useDefaultTestSystems;

}
