package com.garravan.diff.core.dto;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.garravan.diff.core.enumeration.FileType;

import java.io.Serializable;
import java.util.List;

/**
 * Result of comparing an old (expected) and a new (actual) payload: both payloads as lines, each
 * marked with how it differs, and the differences as groups of consecutive lines.
 */
@JsonDeserialize(as = DefaultDiffReport.class)
public interface DiffReport extends Serializable {

    List<DiffLine> getOldVersion();

    List<DiffLine> getNewVersion();

    /**
     * Each group is one difference; its first line carries the type, id and, for a change, the id
     * of the matching group among the new version differences.
     */
    List<List<DiffLine>> getOldVersionDifferences();

    List<List<DiffLine>> getNewVersionDifferences();

    boolean isDiffExists();

    /**
     * The type the payloads were compared as.
     */
    FileType getFileType();

    /**
     * What one unit of the payload is called in messages about the differences, e.g. "element".
     */
    String getElementName();
}
