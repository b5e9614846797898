/*
 * Builds a DefaultDiffReport as printers write lines of the old and new payload. Each side has at
 * most one open group. A line written while its side's group is open takes the group's type, id
 * and refId. It lands both in the full line list and in the group. A printer brackets the lines of
 * one difference with begin and end calls, so groups on the two sides are independent.
 */
package com.garravan.diff.core.printer;

import com.garravan.diff.core.dto.DefaultDiffReport;
import com.garravan.diff.core.dto.DiffLine;
import com.garravan.diff.core.dto.DiffReport;
import com.garravan.diff.core.enumeration.DiffType;
import com.garravan.diff.core.enumeration.FileType;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the lines of both payloads into a diff report. Lines written while a group is open
 * belong to that difference: they take its type and id, and the group is added to the report's
 * differences when it is closed.
 */
public class DiffReportWriter {

    private final DefaultDiffReport report;
    private final FileType fileType;
    private Group oldGroup;
    private Group newGroup;

    public DiffReportWriter(FileType fileType, String elementName) {
        this.report = new DefaultDiffReport(fileType, elementName);
        this.fileType = fileType;
    }

    public DiffReport getReport() {
        return report;
    }

    public void beginOldGroup(DiffType diffType, String id, String refId) {
        // Beginning a group closes the side's open group first. A caller that never calls end
        // still gets the previous group stored, but the last group stays open until end is called.
        endOldGroup();
        oldGroup = new Group(diffType, id, refId);
    }

    public void beginNewGroup(DiffType diffType, String id, String refId) {
        endNewGroup();
        newGroup = new Group(diffType, id, refId);
    }

    public void endOldGroup() {
        // A group that received no lines is dropped, so the report never holds an empty
        // difference.
        if (oldGroup != null && !oldGroup.lines.isEmpty()) {
            report.getOldVersionDifferences().add(oldGroup.lines);
        }
        oldGroup = null;
    }

    public void endNewGroup() {
        if (newGroup != null && !newGroup.lines.isEmpty()) {
            report.getNewVersionDifferences().add(newGroup.lines);
        }
        newGroup = null;
    }

    /**
     * Adds a line of the old payload; number is its position, or -1 for the next line index.
     */
    public DiffLine oldLine(String sourceLine, int number, int indent, String elementName) {
        return addLine(report.getOldVersion(), oldGroup, sourceLine, number, indent, elementName);
    }

    public DiffLine newLine(String sourceLine, int number, int indent, String elementName) {
        return addLine(report.getNewVersion(), newGroup, sourceLine, number, indent, elementName);
    }

    private DiffLine addLine(List<DiffLine> lines, Group group, String sourceLine, int number, int indent, String elementName) {
        // Without an open group the line is NONE and has no id. With -1, the number is the list
        // size before the add, giving a 0-based index: with three lines already written, the new
        // line gets 3.
        DiffLine diffLine = new DiffLine(
            group != null ? group.diffType : DiffType.NONE,
            sourceLine,
            number >= 0 ? number : lines.size(),
            indent,
            elementName,
            fileType
        );
        if (group != null) {
            diffLine.setId(group.id);
            diffLine.setRefId(group.refId);
            group.lines.add(diffLine);
        }
        // The same DiffLine object goes into the version list and, when grouped, into the group. A
        // change to one is seen through the other.
        lines.add(diffLine);
        return diffLine;
    }

    private static final class Group {
        private final DiffType diffType;
        private final String id;
        private final String refId;
        private final List<DiffLine> lines = new ArrayList<>();

        private Group(DiffType diffType, String id, String refId) {
            this.diffType = diffType;
            this.id = id;
            this.refId = refId;
        }
    }
}
