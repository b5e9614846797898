/*
 * Mutable holder of a maximum file index and a list of test data file paths.
 */
package com.garravan.irt.common.model;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class GroovyTestMethodData {

    private Integer maxFileIndex;

    private List<String> testDataFilePaths;

    /**
     * Lazily stores an empty list when none is set, so callers may add to the result directly.
     */
    public List<String> getTestDataFilePaths() {
        if (testDataFilePaths == null) {
            testDataFilePaths = new ArrayList<>();
        }
        return testDataFilePaths;
    }

}
