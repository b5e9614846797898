/*
 * Records one execution of a testing template: who ran it and when, the test counts for each
 * outcome, the overall status, and report and email state. Lombok supplies the accessors.
 * getTotalRunsCount is written by hand to recompute the total on every call, and getEntityTitle
 * builds a readable label from the template title, the id and the run date.
 */
package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.model.enumeration.ResultStatus;
import com.garravan.irt.common.model.enumeration.TestingReportType;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.time.FastDateFormat;

@Getter
@Setter
@ToString(callSuper = true, of = {
    "testingTemplateId", "runDate", "resultStatus", "shouldBeSentByEmail", "sentByEmail", "mappingConfigurationId"
})
public class TestingTemplateRun extends AbstractEntity {

    private String testingTemplateId;
    private Date runDate;
    private String runBy;
    private int testCaseCount;
    private int successfulCount;
    private int failedCount;
    private int notComparedCount;
    private int unfinishedCount;
    private ResultStatus resultStatus;
    private String excelReportId;
    private TestingReportType reportType;
    private boolean shouldBeSentByEmail;
    private boolean sentByEmail;
    private Date lastReportBuildDate;
    private int resultNotificationDelay;
    private String mappingConfigurationId;
    // Jackson skips this field when it serializes or deserializes JSON.
    @JsonIgnore
    private String organizationId;
    private TestingTemplate testingTemplate;
    private List<TestRun> testRuns;
    private int totalRunsCount;

    @Override
    public String getEntityTitle() {
        // FastDateFormat is thread-safe and caches its instances, so fetching one on each call is
        // cheap.
        FastDateFormat dateFormat = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
        String dateString = dateFormat.format(runDate);
        // Without a linked template, the fixed label "Testing Suite Run" takes the place of the
        // title.
        if (testingTemplate != null) {
            return String.format("%s--%s on %s", testingTemplate.getTitle(), id, dateString);
        } else {
            return String.format("%s--%s on %s", "Testing Suite Run", id, dateString);
        }
    }

    public int getTotalRunsCount() {
        // Example: 5 successful, 2 failed, 1 not compared and 0 unfinished give 8. Because the
        // field is overwritten here, any value set through the setter is lost on the next read.
        totalRunsCount = successfulCount + failedCount + notComparedCount + unfinishedCount;
        return totalRunsCount;
    }

}
