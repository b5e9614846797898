/*
 * Holds the result report of one test run: the sender, receiver and interface it ran against, the
 * comparison options and ignore lists, the summary counters and a list of ReportEntry objects.
 * Counters are plain ints, either set directly or bumped by the two increment methods. cleanReport
 * clears the entry list and two of the counters so the report can be refilled. Lists are stored
 * and returned by reference, so callers share them with the report.
 */
package com.garravan.irt.common.model.report;

import com.garravan.diff.core.enumeration.FileType;
import com.garravan.irt.common.model.enumeration.CompareType;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.common.model.enumeration.ResultStatus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TestingResultReport implements Serializable {

    private static final long serialVersionUID = 1L;

    private String senderParty;
    private String senderService;
    private String interfaceName;
    private String interfaceNamespace;
    private String receiverParty;
    private String receiverService;
    /**
     * Defaults to true, so dynamic configuration comparison is on unless a caller turns it off.
     */
    private boolean dynConfComparisonEnabled = true;
    private String testCaseId;
    private ProcessingType processingType;
    private String message;
    private String partner;
    private FileType messageType;
    private String testRunId;
    /**
     * Stored as the given Date reference, so the getter and setter share the mutable object with
     * callers.
     */
    private Date creationDate;
    private String userId;

    /**
     * Both ignore lists start empty and are handed out live, so a caller can add entries through
     * the getter.
     */
    private List<String> itemIgnore = new ArrayList<>();
    private List<String> dynamicConfigurationIgnore = new ArrayList<>();
    /**
     * Defaults to AUTO, whereas status starts null until setStatus is called.
     */
    private CompareType compareType = CompareType.AUTO;
    private ResultStatus status;

    /**
     * All counters and runDuration start at zero. Nothing in this class keeps totalTestedMsgCount
     * equal to the sum of the other counts, so whoever fills the report must keep them consistent.
     */
    private int runDuration = 0;
    private int totalTestedMsgCount = 0;
    private int receivedMsgCount = 0;
    private int notReceivedMsgCount = 0;
    private int unexpectedCount = 0;
    private int notComparedCount = 0;

    /**
     * Starts empty. cleanReport swaps in a new list rather than clearing this one, so a list
     * obtained earlier from getReportEntries still holds the old entries.
     */
    private List<ReportEntry> reportEntries = new ArrayList<>();

    public TestingResultReport() {
    }

    /**
     * Adds one per call; for example, three calls after cleanReport leave the count at 3.
     */
    public void incNotReceivedMsgCount() {
        this.notReceivedMsgCount++;
    }

    /**
     * The same one-per-call increment on the not-compared counter, which cleanReport also resets.
     */
    public void incNotComparedCount() {
        this.notComparedCount++;
    }

    /**
     * Resets only the not-compared and not-received counters and the entries. totalTestedMsgCount,
     * receivedMsgCount, unexpectedCount, runDuration, status and all settings keep their values.
     * Example: with notReceived 2 and received 5, after cleanReport notReceived is 0 and received
     * is still 5.
     */
    public void cleanReport() {
        notComparedCount = 0;
        notReceivedMsgCount = 0;
        reportEntries = new ArrayList<>();
    }

    public String getSenderParty() {
        return senderParty;
    }

    public String getSenderService() {
        return senderService;
    }

    public String getInterfaceName() {
        return interfaceName;
    }

    public String getInterfaceNamespace() {
        return interfaceNamespace;
    }

    public String getReceiverParty() {
        return receiverParty;
    }

    public String getReceiverService() {
        return receiverService;
    }

    public boolean isDynConfComparisonEnabled() {
        return dynConfComparisonEnabled;
    }

    public String getTestCaseId() {
        return testCaseId;
    }

    public ProcessingType getProcessingType() {
        return processingType;
    }

    public String getMessage() {
        return message;
    }

    public String getPartner() {
        return partner;
    }

    public FileType getMessageType() {
        return messageType;
    }

    public String getTestRunId() {
        return testRunId;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public String getUserId() {
        return userId;
    }

    public List<String> getItemIgnore() {
        return itemIgnore;
    }

    public List<String> getDynamicConfigurationIgnore() {
        return dynamicConfigurationIgnore;
    }

    public CompareType getCompareType() {
        return compareType;
    }

    public ResultStatus getStatus() {
        return status;
    }

    public int getRunDuration() {
        return runDuration;
    }

    public int getTotalTestedMsgCount() {
        return totalTestedMsgCount;
    }

    public int getReceivedMsgCount() {
        return receivedMsgCount;
    }

    public int getNotReceivedMsgCount() {
        return notReceivedMsgCount;
    }

    public int getUnexpectedCount() {
        return unexpectedCount;
    }

    public int getNotComparedCount() {
        return notComparedCount;
    }

    /**
     * Returns the live list, so adding entries here changes the report without a setter call.
     */
    public List<ReportEntry> getReportEntries() {
        return reportEntries;
    }

    public void setSenderParty(final String senderParty) {
        this.senderParty = senderParty;
    }

    public void setSenderService(final String senderService) {
        this.senderService = senderService;
    }

    public void setInterfaceName(final String interfaceName) {
        this.interfaceName = interfaceName;
    }

    public void setInterfaceNamespace(final String interfaceNamespace) {
        this.interfaceNamespace = interfaceNamespace;
    }

    public void setReceiverParty(final String receiverParty) {
        this.receiverParty = receiverParty;
    }

    public void setReceiverService(final String receiverService) {
        this.receiverService = receiverService;
    }

    public void setDynConfComparisonEnabled(final boolean dynConfComparisonEnabled) {
        this.dynConfComparisonEnabled = dynConfComparisonEnabled;
    }

    public void setTestCaseId(final String testCaseId) {
        this.testCaseId = testCaseId;
    }

    public void setProcessingType(final ProcessingType processingType) {
        this.processingType = processingType;
    }

    public void setMessage(final String message) {
        this.message = message;
    }

    public void setPartner(final String partner) {
        this.partner = partner;
    }

    public void setMessageType(final FileType messageType) {
        this.messageType = messageType;
    }

    public void setTestRunId(final String testRunId) {
        this.testRunId = testRunId;
    }

    public void setCreationDate(final Date creationDate) {
        this.creationDate = creationDate;
    }

    public void setUserId(final String userId) {
        this.userId = userId;
    }

    /**
     * Stores the caller's list reference, which may be null, and later getItemIgnore calls return
     * that same object.
     */
    public void setItemIgnore(final List<String> itemIgnore) {
        this.itemIgnore = itemIgnore;
    }

    public void setDynamicConfigurationIgnore(final List<String> dynamicConfigurationIgnore) {
        this.dynamicConfigurationIgnore = dynamicConfigurationIgnore;
    }

    public void setCompareType(final CompareType compareType) {
        this.compareType = compareType;
    }

    public void setStatus(final ResultStatus status) {
        this.status = status;
    }

    public void setRunDuration(final int runDuration) {
        this.runDuration = runDuration;
    }

    public void setTotalTestedMsgCount(final int totalTestedMsgCount) {
        this.totalTestedMsgCount = totalTestedMsgCount;
    }

    public void setReceivedMsgCount(final int receivedMsgCount) {
        this.receivedMsgCount = receivedMsgCount;
    }

    public void setNotReceivedMsgCount(final int notReceivedMsgCount) {
        this.notReceivedMsgCount = notReceivedMsgCount;
    }

    public void setUnexpectedCount(final int unexpectedCount) {
        this.unexpectedCount = unexpectedCount;
    }

    public void setNotComparedCount(final int notComparedCount) {
        this.notComparedCount = notComparedCount;
    }

    /**
     * Stores the reference as given, so the caller's list becomes the report's entry list.
     */
    public void setReportEntries(final List<ReportEntry> reportEntries) {
        this.reportEntries = reportEntries;
    }
}
