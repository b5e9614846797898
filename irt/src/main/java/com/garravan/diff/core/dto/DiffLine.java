package com.garravan.diff.core.dto;

import com.garravan.diff.core.enumeration.DiffType;
import com.garravan.diff.core.enumeration.FileType;

import java.io.Serializable;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * One line of a compared payload as the diff shows it.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
public class DiffLine implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Id of the difference this line belongs to; null for an unchanged line.
     */
    private String id;

    /**
     * For a changed line, the id of the matching difference in the other payload.
     */
    private String refId;

    private DiffType diffType;

    /**
     * The line's text, without indentation.
     */
    private String sourceLine;

    /**
     * Position of the line in its payload: the 0-based line index, or for text and binary payloads
     * the 1-based position of the first character or byte.
     */
    private int number;

    /**
     * Nesting depth of the line.
     */
    private int indent;

    /**
     * Path of the element (XML, JSON) or segment (EDI) the line shows, e.g. "/Order/Item".
     */
    private String elementName;

    private FileType fileType;

    public DiffLine(DiffType diffType, String sourceLine, int number, int indent, String elementName, FileType fileType) {
        this.diffType = diffType;
        this.sourceLine = sourceLine;
        this.number = number;
        this.indent = indent;
        this.elementName = elementName;
        this.fileType = fileType;
    }
}
