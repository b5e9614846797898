/*
 * Carries the result of a tag import, or of a preview run, back to the caller, with counts, names
 * of objects not found, warnings, errors and the tags involved. Lombok supplies the constructors,
 * builder and any accessors not written here. The collection getters create empty collections on
 * first read, so callers can add to them directly. JSON output follows the listed property order,
 * including the derived not-found count.
 */
package com.garravan.irt.changetracking.tagging.dto;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
@JsonPropertyOrder({"previewMode", "importedSuccessfully", "countOfImportedTags", "totalCountOfUniqueTagsInRequest", "totalCountOfUniqueObjectsInRequest", "countOfNotFoundObjects", "countOfTagsWithNotFoundObjects", "notFoundObjects", "warnings", "errors", "tagsToImport"})
public class TagsImportResponse implements Serializable {

    private boolean previewMode;
    private boolean importedSuccessfully;

    private long totalCountOfUniqueTagsInRequest;
    private long totalCountOfUniqueObjectsInRequest;
    private long countOfImportedTags;
    private long countOfTagsWithNotFoundObjects;

    private Set<String> notFoundObjects;

    private List<String> warnings;
    private List<String> errors;
    private List<TagToImport> tagsToImport;

    // A builder or no-args instance leaves this null, so the first read stores a new mutable set
    // that later reads share.
    public Set<String> getNotFoundObjects() {
        if (notFoundObjects == null) {
            notFoundObjects = new HashSet<>();
        }
        return notFoundObjects;
    }

    // Computed from the set instead of stored, so it always matches it; it returns 0 if nothing
    // was added.
    public long getCountOfNotFoundObjects() {
        return getNotFoundObjects().size();
    }

    // Like the other collection getters, this returns the stored list, so entries added to it stay
    // in the response.
    public List<String> getWarnings() {
        if (warnings == null) {
            warnings = new ArrayList<>();
        }
        return warnings;
    }

    public List<String> getErrors() {
        if (errors == null) {
            errors = new ArrayList<>();
        }
        return errors;
    }

    public List<TagToImport> getTagsToImport() {
        if (tagsToImport == null) {
            tagsToImport = new ArrayList<>();
        }
        return tagsToImport;
    }


}
