/*
 * Request to run a set of testing templates as one test run type, with per-template run targets
 * and switches for change-list activation and password-carrying channels.
 */
package com.garravan.irt.common.dto.request;

import com.garravan.irt.common.model.enumeration.TestCaseType;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import java.util.List;
import java.util.Map;

@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class RunTestingTemplatesRequest {

    private List<String> testingTemplateIds;
    private TestCaseType testRunType;
    private Map<String, List<RunOnCriteria>> testingTemplateIdToRunOnCriteriaList;
    /**
     * Only the no-argument constructor keeps this true; the all-arguments constructor overwrites
     * it with its argument.
     */
    private boolean activateChangeList = true;
    private boolean updateChannelsWithPassword;
    private List<String> integrationObjectIdsWithPassword;
}
