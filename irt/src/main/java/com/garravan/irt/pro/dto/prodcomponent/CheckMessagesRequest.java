/*
 * Request naming the recording requests, test runs and testing-template runs whose messages are
 * checked. It also carries a flag to bypass the messages cache and a strategy for skipped global
 * polling requests. Lombok makes the constructor private and adds a static five-argument create.
 * The hand-written four-argument create delegates to it.
 */
package com.garravan.irt.pro.dto.prodcomponent;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;
import lombok.ToString;

import java.util.List;

@NoArgsConstructor
@AllArgsConstructor(staticName = "create")
@ToString
public class CheckMessagesRequest {

    /**
     * The three ID lists are stored as given. They are null after no-argument construction until
     * set.
     */
    private List<String> recordingRequestIds;
    private List<String> testRunIds;
    private List<String> testingTemplateRunIds;
    private boolean ignoreMessagesCache;

    /**
     * This REGISTER default applies only to the no-argument constructor. The five-argument create
     * overwrites it with whatever is passed, even null.
     */
    private SkippedGlobalPollingRequestsRegistrationStrategy skippedGlobalPollingRequestsRegistrationStrategy = SkippedGlobalPollingRequestsRegistrationStrategy.REGISTER;

    /**
     * Overloads Lombok's create by arity. It fixes the strategy to REGISTER, so four-argument
     * callers match a default-constructed request.
     */
    public static CheckMessagesRequest create(
        List<String> recordingRequestIds,
        List<String> testRunIds,
        List<String> testingTemplateRunIds,
        boolean ignoreMessagesCache
    ) {
        return create(recordingRequestIds, testRunIds, testingTemplateRunIds, ignoreMessagesCache, SkippedGlobalPollingRequestsRegistrationStrategy.REGISTER);
    }

    public List<String> getRecordingRequestIds() {
        return this.recordingRequestIds;
    }

    public List<String> getTestRunIds() {
        return this.testRunIds;
    }

    public List<String> getTestingTemplateRunIds() {
        return this.testingTemplateRunIds;
    }

    public boolean isIgnoreMessagesCache() {
        return this.ignoreMessagesCache;
    }

    public SkippedGlobalPollingRequestsRegistrationStrategy getSkippedGlobalPollingRequestsRegistrationStrategy() {
        return this.skippedGlobalPollingRequestsRegistrationStrategy;
    }

    public void setRecordingRequestIds(final List<String> recordingRequestIds) {
        this.recordingRequestIds = recordingRequestIds;
    }

    public void setTestRunIds(final List<String> testRunIds) {
        this.testRunIds = testRunIds;
    }

    public void setTestingTemplateRunIds(final List<String> testingTemplateRunIds) {
        this.testingTemplateRunIds = testingTemplateRunIds;
    }

    public void setIgnoreMessagesCache(final boolean ignoreMessagesCache) {
        this.ignoreMessagesCache = ignoreMessagesCache;
    }

    public void setSkippedGlobalPollingRequestsRegistrationStrategy(final SkippedGlobalPollingRequestsRegistrationStrategy skippedGlobalPollingRequestsRegistrationStrategy) {
        this.skippedGlobalPollingRequestsRegistrationStrategy = skippedGlobalPollingRequestsRegistrationStrategy;
    }

    /**
     * Three choices for what to do with skipped global polling requests; this class only stores
     * the selected one.
     */
    public enum SkippedGlobalPollingRequestsRegistrationStrategy {
        REGISTER,
        DO_NOT_REGISTER,
        THROW_AN_ERROR
    }
}
