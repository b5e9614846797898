package com.garravan.irt.common.model.enumeration;

import com.garravan.diff.core.enumeration.FileType;

/**
 * File extensions of message payloads, as used in the names of downloaded and exported files.
 */
public enum FileExtension {
    XML("xml"),
    JSON("json"),
    EDI("edi"),
    TXT("txt"),
    BIN("bin");

    private final String extension;

    FileExtension(String extension) {
        this.extension = extension;
    }

    public String getExtension() {
        return extension;
    }

    /**
     * EDIFACT, X12 and TRADACOMS payloads are EDI files; null gives null.
     */
    public static FileExtension fromFileType(FileType fileType) {
        if (fileType == null) {
            return null;
        }
        switch (fileType) {
            case XML:
                return XML;
            case JSON:
                return JSON;
            case EDIFACT:
            case X12:
            case TRADACOMS:
                return EDI;
            case TEXT:
                return TXT;
            default:
                return BIN;
        }
    }
}
