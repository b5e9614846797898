/*
 * Holds the public API view of one test run. It covers the related test case, test object and
 * template run ids, when and by whom the run happened, its result status and report data, and
 * message counts per outcome. TestRunStructMapperV1Impl fills it through the setters from a domain
 * TestRun, and the getters feed serialization and toString. The Schema annotations only mark which
 * fields the generated API description lists as required; they check nothing at runtime, so a
 * required field can still hold null.
 */
package com.garravan.irt.rest.publicapi.v1.dto.testrun;

import com.garravan.irt.common.model.enumeration.ResultStatus;
import com.garravan.irt.common.model.enumeration.TestCaseType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Date;

public class TestRunV1 {

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private String id;
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private String testCaseId;
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private String testObjectId;
    /**
     * Not marked required, so clients must accept null here, as they must for duration,
     * excelReportId, message and partner.
     */
    private String testingTemplateRunId;
    /**
     * java.util.Date is mutable and the setter stores the reference it is given, so changing that
     * Date later also changes this object; the same holds for lastReportBuildDate.
     */
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private Date runDate;
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private String runBy;
    /**
     * Boxed Integer, so a missing duration stays null instead of becoming 0; this class fixes no
     * unit.
     */
    private Integer duration;
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private ResultStatus status;
    private String excelReportId;
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private Date lastReportBuildDate;
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private TestCaseType testCaseType;
    private String message;
    private String partner;

    /**
     * The six counts are primitive ints, so they default to 0 when never set and never appear as
     * null. The class holds each count independently and does not relate the outcome counts to
     * totalTestedMessagesCount.
     */
    private int totalTestedMessagesCount;
    private int successfulMessagesCount;
    private int failedMessagesCount;
    private int notReceivedMessagesCount;
    private int unexpectedMessagesCount;
    private int notComparedMessagesCount;

    /**
     * Getters return the field references directly, so a caller can change a returned Date in
     * place.
     */
    public String getId() {
        return this.id;
    }

    public String getTestCaseId() {
        return this.testCaseId;
    }

    public String getTestObjectId() {
        return this.testObjectId;
    }

    public String getTestingTemplateRunId() {
        return this.testingTemplateRunId;
    }

    public Date getRunDate() {
        return this.runDate;
    }

    public String getRunBy() {
        return this.runBy;
    }

    public Integer getDuration() {
        return this.duration;
    }

    public ResultStatus getStatus() {
        return this.status;
    }

    public String getExcelReportId() {
        return this.excelReportId;
    }

    public Date getLastReportBuildDate() {
        return this.lastReportBuildDate;
    }

    public TestCaseType getTestCaseType() {
        return this.testCaseType;
    }

    public String getMessage() {
        return this.message;
    }

    public String getPartner() {
        return this.partner;
    }

    public int getTotalTestedMessagesCount() {
        return this.totalTestedMessagesCount;
    }

    public int getSuccessfulMessagesCount() {
        return this.successfulMessagesCount;
    }

    public int getFailedMessagesCount() {
        return this.failedMessagesCount;
    }

    public int getNotReceivedMessagesCount() {
        return this.notReceivedMessagesCount;
    }

    public int getUnexpectedMessagesCount() {
        return this.unexpectedMessagesCount;
    }

    public int getNotComparedMessagesCount() {
        return this.notComparedMessagesCount;
    }

    /**
     * Setters assign with no validation or copying; the mapper calls one of them per property,
     * matching each name to the domain getter.
     */
    public void setId(final String id) {
        this.id = id;
    }

    public void setTestCaseId(final String testCaseId) {
        this.testCaseId = testCaseId;
    }

    public void setTestObjectId(final String testObjectId) {
        this.testObjectId = testObjectId;
    }

    public void setTestingTemplateRunId(final String testingTemplateRunId) {
        this.testingTemplateRunId = testingTemplateRunId;
    }

    public void setRunDate(final Date runDate) {
        this.runDate = runDate;
    }

    public void setRunBy(final String runBy) {
        this.runBy = runBy;
    }

    public void setDuration(final Integer duration) {
        this.duration = duration;
    }

    public void setStatus(final ResultStatus status) {
        this.status = status;
    }

    public void setExcelReportId(final String excelReportId) {
        this.excelReportId = excelReportId;
    }

    public void setLastReportBuildDate(final Date lastReportBuildDate) {
        this.lastReportBuildDate = lastReportBuildDate;
    }

    public void setTestCaseType(final TestCaseType testCaseType) {
        this.testCaseType = testCaseType;
    }

    public void setMessage(final String message) {
        this.message = message;
    }

    public void setPartner(final String partner) {
        this.partner = partner;
    }

    public void setTotalTestedMessagesCount(final int totalTestedMessagesCount) {
        this.totalTestedMessagesCount = totalTestedMessagesCount;
    }

    public void setSuccessfulMessagesCount(final int successfulMessagesCount) {
        this.successfulMessagesCount = successfulMessagesCount;
    }

    public void setFailedMessagesCount(final int failedMessagesCount) {
        this.failedMessagesCount = failedMessagesCount;
    }

    public void setNotReceivedMessagesCount(final int notReceivedMessagesCount) {
        this.notReceivedMessagesCount = notReceivedMessagesCount;
    }

    public void setUnexpectedMessagesCount(final int unexpectedMessagesCount) {
        this.unexpectedMessagesCount = unexpectedMessagesCount;
    }

    public void setNotComparedMessagesCount(final int notComparedMessagesCount) {
        this.notComparedMessagesCount = notComparedMessagesCount;
    }

    /**
     * Prints every field in declaration order. Dates print through Date.toString in the JVM
     * default time zone, and message is printed in full however long it is.
     */
    @Override
    public String toString() {
        return "TestRunV1(id=" + this.getId() + ", testCaseId=" + this.getTestCaseId() + ", testObjectId=" + this.getTestObjectId() + ", testingTemplateRunId=" + this.getTestingTemplateRunId() + ", runDate=" + this.getRunDate() + ", runBy=" + this.getRunBy() + ", duration=" + this.getDuration() + ", status=" + this.getStatus() + ", excelReportId=" + this.getExcelReportId() + ", lastReportBuildDate=" + this.getLastReportBuildDate() + ", testCaseType=" + this.getTestCaseType() + ", message=" + this.getMessage() + ", partner=" + this.getPartner() + ", totalTestedMessagesCount=" + this.getTotalTestedMessagesCount() + ", successfulMessagesCount=" + this.getSuccessfulMessagesCount() + ", failedMessagesCount=" + this.getFailedMessagesCount() + ", notReceivedMessagesCount=" + this.getNotReceivedMessagesCount() + ", unexpectedMessagesCount=" + this.getUnexpectedMessagesCount() + ", notComparedMessagesCount=" + this.getNotComparedMessagesCount() + ")";
    }
}
