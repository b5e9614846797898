/*
 * Collects the outcome of grouping request rows by tag: tags to import, error messages and a
 * skipped-row count. Both list getters create an empty list on first access, so callers can append
 * without null checks.
 */
package com.garravan.irt.changetracking.tagging.dto;

import lombok.Setter;

import java.util.ArrayList;
import java.util.List;

@Setter
public class AggregateRequestDataPerTagResult {

    private List<TagToImport> tagsToImport;

    private List<String> errorMessages;

    private int countOfSkippedRows;

    public List<TagToImport> getTagsToImport() {
        if (tagsToImport == null) {
            tagsToImport = new ArrayList<>();
        }
        return tagsToImport;
    }

    public List<String> getErrorMessages() {
        if (errorMessages == null) {
            errorMessages = new ArrayList<>();
        }
        return errorMessages;
    }

    /**
     * The count starts at zero and only grows by one per call.
     */
    public void incCountOfSkippedRows() {
        this.countOfSkippedRows++;
    }

    public int getCountOfSkippedRows() {
        return countOfSkippedRows;
    }

}
