/*
 * Collects the outcome of a batch update: parameter changes, error and warning messages, and a
 * persisted flag. Each list getter creates an empty list the first time it finds the list null, so
 * the getters never return null and merge can append another result's lists directly.
 */
package com.garravan.irt.devops.transport.transportconfiguration.batchupdate.dto;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@Getter
@Setter
@ToString
@NoArgsConstructor
public class BatchTransportConfigurationUpdateResult implements Serializable {

    private List<UpdatedParameterInfo> changes;

    private List<String> errors;

    private List<String> warnings;

    private boolean persisted;

    public List<UpdatedParameterInfo> getChanges() {
        if (changes == null) {
            changes = new ArrayList<>();
        }
        return changes;
    }

    public List<String> getErrors() {
        if (errors == null) {
            errors = new ArrayList<>();
        }
        return errors;
    }

    public List<String> getWarnings() {
        if (warnings == null) {
            warnings = new ArrayList<>();
        }
        return warnings;
    }

    /**
     * Appends the other result's entries after this result's own entries, and persisted is left
     * unchanged; a null argument throws NullPointerException.
     */
    public void merge(BatchTransportConfigurationUpdateResult resultToMerge) {
        getChanges().addAll(resultToMerge.getChanges());
        getErrors().addAll(resultToMerge.getErrors());
        getWarnings().addAll(resultToMerge.getWarnings());
    }
}
