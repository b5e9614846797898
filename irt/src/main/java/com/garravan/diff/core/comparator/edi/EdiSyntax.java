package com.garravan.diff.core.comparator.edi;

import com.garravan.diff.core.enumeration.FileType;

import lombok.Getter;

/**
 * The separators of an EDI payload: from the UNA segment (EDIFACT) or the ISA segment (X12), the
 * standard ones otherwise.
 */
@Getter
public class EdiSyntax {

    private static final int X12_ISA_LENGTH = 106;

    private final char segmentTerminator;
    private final char dataSeparator;
    private final char componentSeparator;
    /**
     * 0 when the syntax has no release character.
     */
    private final char releaseCharacter;
    /**
     * TRADACOMS separates the segment tag from the data with '='; 0 for the other syntaxes.
     */
    private final char tagSeparator;

    private EdiSyntax(char segmentTerminator, char dataSeparator, char componentSeparator, char releaseCharacter, char tagSeparator) {
        this.segmentTerminator = segmentTerminator;
        this.dataSeparator = dataSeparator;
        this.componentSeparator = componentSeparator;
        this.releaseCharacter = releaseCharacter;
        this.tagSeparator = tagSeparator;
    }

    public static EdiSyntax of(String payload, FileType fileType) {
        if (fileType == FileType.X12) {
            if (payload.startsWith("ISA") && payload.length() >= X12_ISA_LENGTH) {
                return new EdiSyntax(payload.charAt(105), payload.charAt(3), payload.charAt(104), (char) 0, (char) 0);
            }
            return new EdiSyntax('~', '*', '>', (char) 0, (char) 0);
        }
        if (fileType == FileType.TRADACOMS) {
            return new EdiSyntax('\'', '+', ':', '?', '=');
        }
        if (payload.startsWith("UNA") && payload.length() >= 9) {
            return new EdiSyntax(payload.charAt(8), payload.charAt(4), payload.charAt(3), payload.charAt(6), (char) 0);
        }
        return new EdiSyntax('\'', '+', ':', '?', (char) 0);
    }

    public boolean isLineBreakTerminator() {
        return segmentTerminator == '\n' || segmentTerminator == '\r';
    }
}
