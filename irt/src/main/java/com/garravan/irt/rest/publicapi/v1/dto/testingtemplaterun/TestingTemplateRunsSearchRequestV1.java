/*
 * Search filter for runs that is turned into TestingTemplateRunSearchCriteria together with an
 * organization id supplied by the caller. Lists and boxed Booleans are used so that each filter
 * can stay null.
 */
package com.garravan.irt.rest.publicapi.v1.dto.testingtemplaterun;

import com.garravan.irt.common.dto.criteria.TestingTemplateRunSearchCriteria;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.Date;
import java.util.List;

@Getter
@Setter
@ToString
@Schema(description = "If a field is null it will just not be added to the select request, so all objects with any value of that field can be selected")
public class TestingTemplateRunsSearchRequestV1 {

    private List<String> testingTemplateIds;

    private String resultStatus;

    private Boolean shouldBeSentByEmail;

    private Boolean sentByEmail;

    private Date startDate;

    private Date endDate;

    private List<String> testingTemplateRunIds;

    /**
     * The fields are passed positionally, so this order must match the criteria constructor's
     * parameter order. The organization id is a method argument and is not read from the request
     * body.
     */
    public TestingTemplateRunSearchCriteria toTestingTemplateRunSearchCriteria(String organizationId) {
        return new TestingTemplateRunSearchCriteria(
            organizationId,
            testingTemplateIds,
            resultStatus,
            shouldBeSentByEmail,
            sentByEmail,
            startDate,
            endDate,
            testingTemplateRunIds
        );
    }

}
