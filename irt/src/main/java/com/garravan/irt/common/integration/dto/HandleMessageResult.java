/*
 * Immutable, serializable outcome of handling one received message, built through four static
 * factories. These cover a failure carrying an error text, a success with nothing created, a
 * success carrying a created Message with a persisted flag chosen by the caller, and a success
 * carrying a created TestRunResult, which is always marked as persisted.
 */
package com.garravan.irt.common.integration.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.TestRunResult;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

import java.io.Serializable;

@ToString
@Getter
@AllArgsConstructor
public class HandleMessageResult implements Serializable {

    private final boolean success;
    private final String errorMessage;
    private final boolean persistedInDb;
    private final Message createdMessage;
    private final TestRunResult createdTestRunResult;

    public static HandleMessageResult successfulWithoutMessageCreation() {
        return new HandleMessageResult(
            true,
            null,
            false,
            null,
            null
        );
    }

    /**
     * A failure never carries an entity and is never marked as persisted.
     */
    public static HandleMessageResult failed(String errorMessage) {
        return new HandleMessageResult(
            false,
            errorMessage,
            false,
            null,
            null
        );
    }

    public static HandleMessageResult successful(Message createdMessage, boolean persistedInDb) {
        return new HandleMessageResult(
            true,
            null,
            persistedInDb,
            createdMessage,
            null
        );
    }

    public static HandleMessageResult successful(TestRunResult createdTestRunResult) {
        return new HandleMessageResult(
            true,
            null,
            true,
            null,
            createdTestRunResult
        );
    }

    /**
     * Kept out of JSON output by the annotation. Returns the message when it is set, otherwise the
     * test run result, otherwise null; each factory sets at most one of the two.
     */
    @JsonIgnore
    public AbstractEntity getCreatedEntity() {
        if (createdMessage != null) {
            return createdMessage;
        } else if (createdTestRunResult != null) {
            return createdTestRunResult;
        }
        return null;
    }

}
