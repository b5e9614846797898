/*
 * Request body holding the ids of test suites, with a validate method that checks the id list is
 * not empty. The class is Serializable, and Lombok generates its getters, setters and toString.
 */
package com.garravan.irt.common.dto.request;

import com.garravan.irt.common.util.Validator;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.io.Serializable;
import java.util.List;

@ToString
@Getter
@Setter
public class ResetMessageInterfacesForReinitializationDuringFirstRunRequest implements Serializable {

    private List<String> testSuiteIds;

    /**
     * Runs requireCollectionIsNotEmpty before throwIfAtLeastOneErrorRegistered. The validator is
     * built with IllegalArgumentException::new and the "Request is not valid: " prefix.
     */
    public void validate() {
        Validator<IllegalArgumentException> validator = new Validator<>(IllegalArgumentException::new, true, "Request is not valid: ");
        validator.requireCollectionIsNotEmpty(testSuiteIds, "Test suite ids must be defined");
        validator.throwIfAtLeastOneErrorRegistered();
    }
}
