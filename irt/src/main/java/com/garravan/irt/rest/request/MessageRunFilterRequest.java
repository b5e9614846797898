/*
 * Carries the paging, sorting and criteria of a message-run query bound from a JSON body whose
 * criteria use upper-case keys. toMessageRunFilter turns them into a MessageRunFilter together
 * with an organization id supplied by the caller. Lombok's @ToString prints every field.
 */
package com.garravan.irt.rest.request;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.garravan.irt.common.dto.filter.MessageRunFilter;
import com.garravan.irt.common.dto.filter.SortEntity;
import lombok.ToString;

import java.util.List;

@ToString
public class MessageRunFilterRequest {

    private List<SortEntity> sortEntities;
    private int countOfObjectsOnPage;
    private int countOfSkippedObjects;
    private String testRunId;

    /**
     * The remaining criteria use upper-case JSON keys, and each setter repeats its field's key.
     */
    @JsonProperty("MESSAGE_GROUP_ID")
    private String messageGroupId;

    @JsonProperty("RUN_STATUS")
    private String runStatus;

    @JsonProperty("ERROR_MESSAGE")
    private String errorMessage;

    /**
     * organizationId comes from the caller, not the body, and leads the argument list; the other
     * fields follow in field order. The four String arguments after the ints sit side by side, so
     * a change in MessageRunFilter's parameter order would still compile yet assign them to the
     * wrong parameters.
     */
    public MessageRunFilter toMessageRunFilter(String organizationId) {
        return new MessageRunFilter(
            organizationId,
            sortEntities,
            countOfObjectsOnPage,
            countOfSkippedObjects,
            testRunId,
            messageGroupId,
            runStatus,
            errorMessage
        );
    }

    public List<SortEntity> getSortEntities() {
        return sortEntities;
    }

    public int getCountOfObjectsOnPage() {
        return countOfObjectsOnPage;
    }

    public int getCountOfSkippedObjects() {
        return countOfSkippedObjects;
    }

    public String getTestRunId() {
        return testRunId;
    }

    public String getMessageGroupId() {
        return messageGroupId;
    }

    public String getRunStatus() {
        return runStatus;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setSortEntities(final List<SortEntity> sortEntities) {
        this.sortEntities = sortEntities;
    }

    public void setCountOfObjectsOnPage(final int countOfObjectsOnPage) {
        this.countOfObjectsOnPage = countOfObjectsOnPage;
    }

    public void setCountOfSkippedObjects(final int countOfSkippedObjects) {
        this.countOfSkippedObjects = countOfSkippedObjects;
    }

    public void setTestRunId(final String testRunId) {
        this.testRunId = testRunId;
    }

    @JsonProperty("MESSAGE_GROUP_ID")
    public void setMessageGroupId(final String messageGroupId) {
        this.messageGroupId = messageGroupId;
    }

    @JsonProperty("RUN_STATUS")
    public void setRunStatus(final String runStatus) {
        this.runStatus = runStatus;
    }

    @JsonProperty("ERROR_MESSAGE")
    public void setErrorMessage(final String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
