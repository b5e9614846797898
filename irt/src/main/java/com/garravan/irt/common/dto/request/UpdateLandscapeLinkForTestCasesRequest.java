/*
 * Request linking test cases to a landscape. It has a null-safe getter for the ids and a validate
 * method that requires them.
 */
package com.garravan.irt.common.dto.request;

import com.garravan.irt.common.util.Validator;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.ArrayList;
import java.util.List;

@ToString
@Getter
@Setter
public class UpdateLandscapeLinkForTestCasesRequest {

    private List<String> testCaseIds;

    private String landscapeId;

    /**
     * Replaces Lombok's getter: on first call it stores a new ArrayList, so callers never get null
     * and later additions stay in the field.
     */
    public List<String> getTestCaseIds() {
        if (testCaseIds == null) {
            testCaseIds = new ArrayList<>();
        }
        return testCaseIds;
    }

    /**
     * Reads the field directly rather than through the getter, so an id list that was never set
     * reaches the validator as null.
     */
    public void validate() {
        Validator.requestValidator(false).requireCollectionIsNotEmpty(testCaseIds, "Test case ids must be not empty");
    }
}
