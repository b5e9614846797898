/*
 * Holds the lines of both payloads and the groups of differing lines. diffExists is not stored but
 * computed from the difference groups. The Jackson annotation writes diffExists out when the
 * report is serialized and ignores it when reading, since no setter exists for it.
 */
package com.garravan.diff.core.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.garravan.diff.core.enumeration.FileType;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * The diff report the comparators build; diffExists is derived from the differences.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@JsonIgnoreProperties(value = "diffExists", allowGetters = true)
public class DefaultDiffReport implements DiffReport {

    private static final long serialVersionUID = 1L;

    private List<DiffLine> oldVersion = new ArrayList<>();
    private List<DiffLine> newVersion = new ArrayList<>();
    private List<List<DiffLine>> oldVersionDifferences = new ArrayList<>();
    private List<List<DiffLine>> newVersionDifferences = new ArrayList<>();
    private FileType fileType;
    private String elementName;

    public DefaultDiffReport(FileType fileType, String elementName) {
        this.fileType = fileType;
        this.elementName = elementName;
    }

    @Override
    public boolean isDiffExists() {
        // The report counts as having differences as soon as either side holds one difference
        // group. The full line lists play no part.
        return !oldVersionDifferences.isEmpty() || !newVersionDifferences.isEmpty();
    }
}
